/*
 * Gives a transaction callback that reads one job's recent build history from the build
 * repository, passing a count of 10.
 */
package io.jenkins.plugins.buildbutler.notifications

import io.jenkins.plugins.buildbutler.db.repositories.BuildRepository

/**
 * Fetches the last 10 build results for a job.
 */
internal class NotificationTriggerBuildHistorySparklineRecentBuildsClosure(private val jobName: String)
    : (org.jetbrains.exposed.sql.Transaction) -> List<Map<String, Any?>> {
    /**
     * A job missing from the returned map yields an empty list, not null.
     */
    override fun invoke(transaction: org.jetbrains.exposed.sql.Transaction): List<Map<String, Any?>> =
        BuildRepository.getBuildJobHistory(listOf(jobName), 10)[jobName] ?: emptyList()
}
