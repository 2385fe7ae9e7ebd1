// Stand-in for Jenkins core (hudson.model.PasswordParameterValue): a password build parameter, sensitive.
package hudson.model;

public class PasswordParameterValue extends ParameterValue {
    /**
     * getValue gives the plain string here, whereas Jenkins wraps the password in a Secret.
     */
    public PasswordParameterValue(String name, String value) {
        super(name, value);
    }

    @Override
    public boolean isSensitive() {
        return true;
    }
}
