// Stand-in for the Jenkins Pipeline plugins (WorkflowJob): a pipeline job.
package org.jenkinsci.plugins.workflow.job;

import hudson.model.Job;

public class WorkflowJob extends Job<WorkflowJob, WorkflowRun> {
    public WorkflowJob(String fullName) {
        super(fullName);
    }
}
