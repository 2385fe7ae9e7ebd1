// Stand-in for the Jenkins Pipeline plugins (Step): a pipeline step's arguments.
package org.jenkinsci.plugins.workflow.steps;

public abstract class Step {
    public abstract StepExecution start(StepContext context) throws Exception;
}
