package io.jenkins.plugins.buildbutler.collectors

import hudson.model.Run
import org.jenkinsci.plugins.workflow.job.WorkflowRun

/**
 * Collect the SCM change-set entries (commits) of a Pipeline build.
 */
class ChangeSetCollector {

    /**
     * Only Pipeline runs are read, and any other run type gives an empty list. A missing commit id
     * or message becomes "" and a missing author becomes "unknown".
     */
    fun collect(run: Run<*, *>): List<ChangeSetData> {
        if (run !is WorkflowRun) return emptyList()
        return run.changeSets.flatMap { changeSet ->
            changeSet.map { entry ->
                ChangeSetData(
                    commitId = entry.commitId ?: "",
                    author = entry.author?.fullName ?: "unknown",
                    message = entry.msg ?: "",
                    timestamp = entry.timestamp,
                    affectedPaths = entry.affectedPaths ?: emptyList()
                )
            }
        }
    }
}
