// Stand-in for the Jenkins Pipeline plugins (StepContext): what a running step can ask for
// (workspace, listener, environment), handed in by the host.
package org.jenkinsci.plugins.workflow.steps;

import java.io.IOException;
import java.util.Map;

public class StepContext {
    private final Map<Class<?>, Object> values;

    public StepContext(Map<Class<?>, Object> values) {
        this.values = values;
    }

    public <T> T get(Class<T> key) throws IOException, InterruptedException {
        return key.cast(values.get(key));
    }
}
