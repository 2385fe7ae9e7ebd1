// Stand-in for Jenkins core (hudson.model.ParameterValue): one build parameter.
package hudson.model;

public class ParameterValue {
    private final String name;
    private final Object value;

    public ParameterValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the value given to the constructor, whereas the Jenkins base class returns null and
     * leaves the value to each subclass.
     */
    public Object getValue() {
        return value;
    }

    public boolean isSensitive() {
        return false;
    }
}
