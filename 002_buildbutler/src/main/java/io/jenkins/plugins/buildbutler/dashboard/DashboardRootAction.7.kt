package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.QueueItemsTable
import io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable
import java.time.LocalDateTime
import java.util.logging.Level
import java.util.logging.Logger
import jenkins.model.Jenkins
import org.jetbrains.exposed.sql.LongColumnType
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder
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
 * Jenkins RootAction that serves the Build Butler dashboard and its JSON API.
 */
open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON: Gson = GsonBuilder().serializeNulls().create()
    }

    // ── RootAction interface ───────────────────────────────────────────────────

    override fun getIconFileName(): String? =
        if (Jenkins.get().hasPermission(Jenkins.READ)) "buildbutler-icon.svg" else null

    override fun getDisplayName(): String? =
        if (Jenkins.get().hasPermission(Jenkins.READ)) "Build Butler" else null

    override fun getUrlName(): String = "buildbutler"

    // ── Exception for license-gated features ────────────────────────────────

    class LicenseException(message: String) : RuntimeException(message)

    // ── Helpers ────────────────────────────────────────────────────────────────

    private fun ensureDb() {
        val state = DatabaseManager.getEffectiveState()
        check(state == DatabaseManager.State.READY) { DatabaseManager.getErrorMessage() ?: "Service unavailable" }
        check(DatabaseManager.isReady) { "Service unavailable" }
    }

    /** Whether rows of the seed instance are left out of queries. */
    private fun excludeSeed(): Boolean = Config.getString(Constants.CONFIG_DEFAULT_JOB, "").trim().isBlank()

    // ── API endpoints ──────────────────────────────────────────────────────────

    @Suppress("unused")
    fun doApiQueueTopJobs(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()

            PostHogClient.capture("queue.top_jobs_viewed")

            val days = req.getParameter("days")?.toIntOrNull() ?: 7
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 10).coerceIn(1, 100)

            val fromParam = req.getParameter("from")
            val toParam = req.getParameter("to")

            val since = if (fromParam != null) {
                java.time.LocalDateTime.parse(fromParam.take(10) + "T00:00:00")
            } else {
                java.time.LocalDateTime.now().minusDays(days.toLong())
            }
            val until = if (toParam != null) {
                java.time.LocalDateTime.parse(toParam.take(10) + "T23:59:59")
            } else null

            val data = DatabaseManager.transaction {
                val totalWait = QueueItemsTable.waitDurationMs.castTo<Long>(LongColumnType()).sum()
                val itemCount = QueueItemsTable.id.count()
                val avgWait = QueueItemsTable.waitDurationMs.avg()
                val maxWait = QueueItemsTable.waitDurationMs.max()

                val seedFilter = if (excludeSeed()) SqlExpressionBuilder.run { QueueSnapshotsTable.jenkinsInstanceId neq "seed.buildbutler" } else Op.TRUE
                val untilFilter = if (until != null) SqlExpressionBuilder.run { QueueItemsTable.capturedAt lessEq until } else Op.TRUE

                QueueItemsTable
                    .innerJoin(
                        QueueSnapshotsTable,
                        { QueueItemsTable.snapshotId },
                        { QueueSnapshotsTable.id }
                    )
                    .select(
                        QueueItemsTable.jobName,
                        totalWait,
                        itemCount,
                        avgWait,
                        maxWait
                    )
                    .where {
                        (QueueItemsTable.capturedAt greaterEq since) and
                        (untilFilter) and
                        (seedFilter)
                    }
                    .groupBy(QueueItemsTable.jobName)
                    .orderBy(totalWait, SortOrder.DESC)
                    .limit(limit)
                    .map { row ->
                        mapOf(
                            "jobName" to row[QueueItemsTable.jobName],
                            "totalWaitMs" to (row[totalWait] ?: 0L),
                            "count" to (row[itemCount]).toLong(),
                            "avgWaitMs" to (row[avgWait]?.toDouble() ?: 0.0),
                            "maxWaitMs" to (row[maxWait] ?: 0)
                        )
                    }
            }
            val result = mapOf("success" to true, "data" to data)
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            val output = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(output))

        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to e.message)))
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

}
