/*
 * Builds a job's test trend inside the caller's transaction. It first reads the five most recently
 * started builds of the job. Then it sums the passed, failed and skipped counts over each build's
 * test suite rows. The points come back ordered from oldest to newest.
 */
package io.jenkins.plugins.buildbutler.notifications

import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.TestSuitesTable
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.selectAll

internal class NotificationTriggerGetTestTrendChartUrlTrendClosure(
    private val jobName: String,
) : (Transaction) -> List<NotificationTrigger.TestTrendPoint> {
    override fun invoke(tx: Transaction): List<NotificationTrigger.TestTrendPoint> {
        // Last 5 builds, up to 5 points
        val builds = BuildsTable.selectAll()
            .where { BuildsTable.jobName eq jobName }
            .orderBy(BuildsTable.startedAt, SortOrder.DESC)
            .limit(5)
            .map { it[BuildsTable.id] to it[BuildsTable.buildNumber] }
            .reversed() // oldest first

        // One more query runs for each build, so a call makes at most six queries.
        return builds.mapNotNull { (bId, bNum) ->
            val rows = TestSuitesTable.selectAll()
                .where { TestSuitesTable.buildId eq bId }
                .toList()
            // Builds with no suite rows are dropped, so the result can hold fewer than five points
            // and can skip build numbers.
            if (rows.isEmpty()) return@mapNotNull null
            // A point keeps only the three outcome counts and no total.
            NotificationTrigger.TestTrendPoint(
                buildNumber = bNum,
                passed = rows.sumOf { it[TestSuitesTable.passCount] },
                failed = rows.sumOf { it[TestSuitesTable.failCount] },
                skipped = rows.sumOf { it[TestSuitesTable.skipCount] },
            )
        }
    }
}
