package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.QueueItemsTable
import io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable
import java.time.LocalDateTime
import java.util.logging.Level
import java.util.logging.Logger
import org.jetbrains.exposed.sql.LongColumnType
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.lessEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.avg
import org.jetbrains.exposed.sql.castTo
import org.jetbrains.exposed.sql.count
import org.jetbrains.exposed.sql.innerJoin
import org.jetbrains.exposed.sql.max
import org.jetbrains.exposed.sql.sum
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

/**
 * Root action for the BuildButler dashboard.
 *
 * Uses Stapler dispatch: doApi* methods write JSON responses.
 */
class DashboardRootAction : RootAction {

    // --- API endpoints ---

    fun doApiQueueTopJobs(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()

            PostHogClient.capture("queue.top_jobs_viewed")
            val days = req.getParameter("days")?.toIntOrNull() ?: 7
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 10).coerceIn(1, 100)
            val fromDate = req.getParameter("from")?.let { LocalDateTime.parse("${it}T00:00:00") }
            val toDate = req.getParameter("to")?.let { LocalDateTime.parse("${it}T23:59:59") }
            val since = fromDate ?: LocalDateTime.now().minusDays(days.toLong())

            val result = DatabaseManager.transaction {
                val totalWaitSum = QueueItemsTable.waitDurationMs.castTo<Long>(LongColumnType()).sum()
                val countExpr = QueueItemsTable.id.count()
                val avgWait = QueueItemsTable.waitDurationMs.avg()
                val maxWait = QueueItemsTable.waitDurationMs.max()
                val seedFilter: Op<Boolean> = if (excludeSeed())
                    QueueSnapshotsTable.jenkinsInstanceId neq "seed.buildbutler"
                else Op.TRUE
                val endFilter: Op<Boolean> = if (toDate != null)
                    QueueItemsTable.capturedAt lessEq toDate else Op.TRUE

                QueueItemsTable
                    .innerJoin(QueueSnapshotsTable, { QueueItemsTable.snapshotId }, { QueueSnapshotsTable.id })
                    .select(QueueItemsTable.jobName, totalWaitSum, countExpr, avgWait, maxWait)
                    .where {
                        (QueueItemsTable.capturedAt greaterEq since) and endFilter and seedFilter
                    }
                    .groupBy(QueueItemsTable.jobName)
                    .orderBy(totalWaitSum, SortOrder.DESC)
                    .limit(limit)
                    .map { row ->
                        mapOf(
                            "jobName" to row[QueueItemsTable.jobName],
                            "totalWaitMs" to (row[totalWaitSum] ?: 0L),
                            "count" to row[countExpr],
                            "avgWaitMs" to (row[avgWait]?.toDouble() ?: 0.0),
                            "maxWaitMs" to (row[maxWait] ?: 0)
                        )
                    }
            }

            val resp = mapOf("success" to true, "data" to result)
            // An optional "_statusCode" entry sets the HTTP status and is not written to the body
            val status = resp["_statusCode"] as? Int
            status?.let { rsp.status = it }
            val body = resp.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(body))
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = 500
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
        }
    }

    fun doApiQueueTopLabels(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()

            PostHogClient.capture("queue.top_labels_viewed")
            val days = req.getParameter("days")?.toIntOrNull() ?: 7
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 10).coerceIn(1, 100)
            val fromDate = req.getParameter("from")?.let { LocalDateTime.parse("${it}T00:00:00") }
            val toDate = req.getParameter("to")?.let { LocalDateTime.parse("${it}T23:59:59") }
            val since = fromDate ?: LocalDateTime.now().minusDays(days.toLong())

            val result = DatabaseManager.transaction {
                val totalWaitSum = QueueItemsTable.waitDurationMs.castTo<Long>(LongColumnType()).sum()
                val countExpr = QueueItemsTable.id.count()
                val avgWait = QueueItemsTable.waitDurationMs.avg()
                val maxWait = QueueItemsTable.waitDurationMs.max()
                val labelExpr = QueueItemsTable.assignedLabel
                val seedFilter: Op<Boolean> = if (excludeSeed())
                    QueueSnapshotsTable.jenkinsInstanceId neq "seed.buildbutler"
                else Op.TRUE
                val endFilter: Op<Boolean> = if (toDate != null)
                    QueueItemsTable.capturedAt lessEq toDate else Op.TRUE

                QueueItemsTable
                    .innerJoin(QueueSnapshotsTable, { QueueItemsTable.snapshotId }, { QueueSnapshotsTable.id })
                    .select(labelExpr, totalWaitSum, countExpr, avgWait, maxWait)
                    .where {
                        (QueueItemsTable.capturedAt greaterEq since) and endFilter and seedFilter
                    }
                    .groupBy(labelExpr)
                    .orderBy(totalWaitSum, SortOrder.DESC)
                    .limit(limit)
                    .map { row ->
                        mapOf(
                            "label" to (row[labelExpr] ?: "(none)"),
                            "totalWaitMs" to (row[totalWaitSum] ?: 0L),
                            "count" to row[countExpr],
                            "avgWaitMs" to (row[avgWait]?.toDouble() ?: 0.0),
                            "maxWaitMs" to (row[maxWait] ?: 0)
                        )
                    }
            }

            val resp = mapOf("success" to true, "data" to result)
            // An optional "_statusCode" entry sets the HTTP status and is not written to the body
            val status = resp["_statusCode"] as? Int
            status?.let { rsp.status = it }
            val body = resp.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(body))
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = 500
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
        }
    }

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
    }
}
