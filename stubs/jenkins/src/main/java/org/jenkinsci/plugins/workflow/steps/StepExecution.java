// Stand-in for the Jenkins Pipeline plugins (StepExecution): one running step.
package org.jenkinsci.plugins.workflow.steps;

public abstract class StepExecution {
    private final StepContext context;

    protected StepExecution(StepContext context) {
        this.context = context;
    }

    public StepContext getContext() {
        return context;
    }

    public abstract boolean start() throws Exception;
}
