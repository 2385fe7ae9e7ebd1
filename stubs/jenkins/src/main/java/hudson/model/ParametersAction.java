// Stand-in for Jenkins core (hudson.model.ParametersAction): the parameters a build ran with.
package hudson.model;

import java.util.List;

public class ParametersAction {
    private final List<ParameterValue> parameters;

    public ParametersAction(List<ParameterValue> parameters) {
        this.parameters = parameters;
    }

    public List<ParameterValue> getParameters() {
        return parameters;
    }
}
