// Stand-in for the Jenkins Pipeline plugins (StepDescriptor): a step type; its Step is the enclosing class.
package org.jenkinsci.plugins.workflow.steps;

import java.util.Set;

public abstract class StepDescriptor {
    public abstract String getFunctionName();

    public abstract String getDisplayName();

    public abstract Set<? extends Class<?>> getRequiredContext();
}
