/*
 * Records queue snapshots and reads back aggregated queue statistics for a date window, with each
 * call running inside DatabaseManager.transaction. The read methods resolve start and end dates
 * the same way. They keep rows whose capturedAt falls from midnight of the start date up to, but
 * not including, midnight after the end date, then group the rows and turn each one into a
 * string-keyed map. The depth trend groups snapshots by calendar day. The job and label rankings
 * group queue items and keep the 20 with the largest summed wait.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.QueueItemsTable
import io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable
import java.time.LocalDate
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.avg
import org.jetbrains.exposed.sql.count
import org.jetbrains.exposed.sql.max
import org.jetbrains.exposed.sql.sum
import org.jetbrains.exposed.sql.javatime.date

object QueueRepository {

    /**
     * Runs QueueRepositoryInsertSnapshotClosure in a single transaction and returns the String
     * that the closure produces.
     */
    fun insertSnapshot(jenkinsInstanceId: String, queueDepth: Int, items: List<Map<String, Any?>>): String =
        DatabaseManager.transaction(QueueRepositoryInsertSnapshotClosure(items, jenkinsInstanceId, queueDepth))

    fun getDepthTrend(from: String? = null, to: String? = null, days: Int? = null): List<Map<String, Any>> =
        DatabaseManager.transaction {
            // An explicit from date wins, then days counted back from today, then 30 days back;
            // for example, days = 7 on the 10th gives the 3rd. LocalDate.parse expects yyyy-MM-dd
            // and throws DateTimeParseException on other input.
            val start =
                from?.let { LocalDate.parse(it) } ?: days?.let { LocalDate.now().minusDays(it.toLong()) }
                ?: LocalDate.now().minusDays(30)
            // With no to date, the window ends today, and today's rows are included through the
            // exclusive next-midnight bound.
            val end = to?.let { LocalDate.parse(it) } ?: LocalDate.now()

            // Reducing the timestamp to its date makes one bucket per calendar day; days with no
            // snapshots produce no row.
            val dateCol = QueueSnapshotsTable.capturedAt.date()
            val avgDepth = QueueSnapshotsTable.queueDepth.avg()
            val maxDepth = QueueSnapshotsTable.queueDepth.max()

            QueueSnapshotsTable
                .select(dateCol, avgDepth, maxDepth)
                .where {
                    // The end date is inclusive: compare against the start of the following day
                    (QueueSnapshotsTable.capturedAt greaterEq start.atStartOfDay()) and
                            (QueueSnapshotsTable.capturedAt less end.plusDays(1).atStartOfDay())
                }
                .groupBy(dateCol)
                .orderBy(dateCol, SortOrder.ASC)
                .map {
                    // The average comes back from the database as a decimal and becomes a Double
                    // here; a missing average or maximum falls back to zero.
                    mapOf(
                        "date" to it[dateCol].toString(),
                        "avgDepth" to (it[avgDepth]?.toDouble() ?: 0.0),
                        "maxDepth" to (it[maxDepth] ?: 0)
                    )
                }
        }

    /**
     * Uses the same window rules as getDepthTrend and ranks jobs by summed waitDurationMs, largest
     * first, returning at most 20.
     */
    fun getTopJobs(from: String? = null, to: String? = null, days: Int? = null): List<Map<String, Any>> = DatabaseManager.transaction {
        val start = from?.let { LocalDate.parse(it) } ?: days?.let { LocalDate.now().minusDays(it.toLong()) }
        ?: LocalDate.now().minusDays(30)
        val end = to?.let { LocalDate.parse(it) } ?: LocalDate.now()

        val totalWait = QueueItemsTable.waitDurationMs.sum()
        val avgWait = QueueItemsTable.waitDurationMs.avg()
        val itemCount = QueueItemsTable.id.count()

        QueueItemsTable
            .select(QueueItemsTable.jobName, totalWait, avgWait, itemCount)
            .where {
                (QueueItemsTable.capturedAt greaterEq start.atStartOfDay()) and
                        (QueueItemsTable.capturedAt less end.plusDays(1).atStartOfDay())
            }
            .groupBy(QueueItemsTable.jobName)
            .orderBy(totalWait, SortOrder.DESC)
            .limit(20)
            .map {
                // The sum is null when every wait in the group is null, and then it is reported as
                // 0; the count is never null.
                mapOf(
                    "jobName" to it[QueueItemsTable.jobName],
                    "totalWaitMs" to (it[totalWait] ?: 0),
                    "avgWaitMs" to (it[avgWait]?.toDouble() ?: 0.0),
                    "count" to it[itemCount]
                )
            }
    }

    /**
     * Works like getTopJobs but groups by assignedLabel, and it drops rows with no label so that
     * null never forms its own group.
     */
    fun getTopLabels(from: String? = null, to: String? = null, days: Int? = null): List<Map<String, Any?>> =
        DatabaseManager.transaction {
            val start =
                from?.let { LocalDate.parse(it) } ?: days?.let { LocalDate.now().minusDays(it.toLong()) }
                ?: LocalDate.now().minusDays(30)
            val end = to?.let { LocalDate.parse(it) } ?: LocalDate.now()

            val totalWait = QueueItemsTable.waitDurationMs.sum()
            val avgWait = QueueItemsTable.waitDurationMs.avg()
            val itemCount = QueueItemsTable.id.count()

            QueueItemsTable
                .select(QueueItemsTable.assignedLabel, totalWait, avgWait, itemCount)
                .where {
                    ((QueueItemsTable.capturedAt greaterEq start.atStartOfDay()) and
                            (QueueItemsTable.capturedAt less end.plusDays(1).atStartOfDay())) and
                            (QueueItemsTable.assignedLabel.isNotNull())
                }
                .groupBy(QueueItemsTable.assignedLabel)
                .orderBy(totalWait, SortOrder.DESC)
                .limit(20)
                .map {
                    mapOf(
                        "assignedLabel" to it[QueueItemsTable.assignedLabel],
                        "totalWaitMs" to (it[totalWait] ?: 0),
                        "avgWaitMs" to (it[avgWait]?.toDouble() ?: 0.0),
                        "count" to it[itemCount]
                    )
                }
        }
}
