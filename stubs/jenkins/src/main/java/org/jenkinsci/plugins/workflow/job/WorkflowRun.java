// Stand-in for the Jenkins Pipeline plugins (WorkflowRun): a pipeline build and its flow graph.
package org.jenkinsci.plugins.workflow.job;

import hudson.model.Run;
import hudson.scm.ChangeLogSet;
import java.util.ArrayList;
import java.util.List;
import org.jenkinsci.plugins.workflow.flow.FlowExecution;

public class WorkflowRun extends Run<WorkflowJob, WorkflowRun> {
    private FlowExecution execution;
    private final List<ChangeLogSet<? extends ChangeLogSet.Entry>> changeSets = new ArrayList<>();

    public WorkflowRun(WorkflowJob job, int number) {
        super(job, number);
    }

    public FlowExecution getExecution() {
        return execution;
    }

    public void setExecution(FlowExecution execution) {
        this.execution = execution;
    }

    /**
     * This is the run's own mutable list, whereas the plugin builds it from the run's checkouts.
     */
    public List<ChangeLogSet<? extends ChangeLogSet.Entry>> getChangeSets() {
        return changeSets;
    }
}
