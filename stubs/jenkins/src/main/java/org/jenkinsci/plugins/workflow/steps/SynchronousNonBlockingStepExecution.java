// Stand-in for the Jenkins Pipeline plugins (SynchronousNonBlockingStepExecution): a step whose
// run() the host calls; here it runs on the caller's thread.
package org.jenkinsci.plugins.workflow.steps;

public abstract class SynchronousNonBlockingStepExecution<T> extends StepExecution {
    protected SynchronousNonBlockingStepExecution(StepContext context) {
        super(context);
    }

    protected abstract T run() throws Exception;

    @Override
    public boolean start() throws Exception {
        run();
        return true;
    }
}
