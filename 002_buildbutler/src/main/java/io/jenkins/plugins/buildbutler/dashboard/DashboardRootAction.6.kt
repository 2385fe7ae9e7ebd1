package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.AgentRepository
import io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable
import java.time.LocalDateTime
import java.util.logging.Level
import java.util.logging.Logger
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.TextColumnType
import org.jetbrains.exposed.sql.avg
import org.jetbrains.exposed.sql.castTo
import org.jetbrains.exposed.sql.max
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

/**
 * Jenkins Web UI Root Action for BuildButler Dashboard.
 */
class DashboardRootAction : RootAction {

    class LicenseException(message: String) : RuntimeException(message)

    // =========================================================================
    // API ENDPOINTS
    // =========================================================================

    /**
     * Agents with reliability data.
     * Optionally filtered by: status, name, label
     */
    fun doApiAgents(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val status = req.getParameter("status")
            val name   = req.getParameter("name")
            val label  = req.getParameter("label")
            PostHogClient.capture("agents.viewed")
            if (status != null || label != null)
                PostHogClient.capture("agents.filtered", mapOf(
                    "has_status_filter" to (status != null),
                    "has_label_filter"  to (label != null)
                ))
            val data = AgentRepository.getAgentsWithReliability(status, name, label,
                if (excludeSeed()) "seed.buildbutler" else null)
            val result = mapOf("success" to true, "data" to data)
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(result.filterKeys { it != "_statusCode" }))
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

    /**
     * Reliability of one agent; parameters agentId (required) and days (default 30).
     */
    fun doApiAgentReliability(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("agents.reliability_viewed")
            val agentId = req.getParameter("agentId")
            val result = if (agentId == null) errorMap(400, "Missing 'agentId' parameter")
            else {
                val days = req.getParameter("days")?.toIntOrNull() ?: 30
                val data = AgentRepository.getReliability(agentId, days)
                mapOf("success" to true, "data" to data)
            }
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(result.filterKeys { it != "_statusCode" }))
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

    /**
     * Queue depth trend grouped by calendar day; parameter days (default 7).
     */
    fun doApiQueueDepthTrend(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val days = req.getParameter("days")?.toIntOrNull() ?: 7
            PostHogClient.capture("queue.trend_viewed", mapOf("days" to days))

            val since = java.time.LocalDateTime.now().minusDays(days.toLong())
            val dayExpr  = QueueSnapshotsTable.capturedAt.castTo<String>(TextColumnType())
            val avgDepth = QueueSnapshotsTable.queueDepth.avg()
            val maxDepth = QueueSnapshotsTable.queueDepth.max()

            val result = DatabaseManager.transaction {
                val seedFilter: Op<Boolean> = if (excludeSeed()) {
                    with(SqlExpressionBuilder) { QueueSnapshotsTable.jenkinsInstanceId neq "seed.buildbutler" }
                } else Op.TRUE
                val conn = TransactionManager.current().connection
                val rows = mutableListOf<Map<String, Any>>()
                val rs = conn.prepareStatement("""
                    SELECT
                        date(captured_at) AS date,
                        ROUND(AVG(queue_depth)::numeric, 1) AS avg_depth,
                        MAX(queue_depth) AS max_depth
                    FROM queue_snapshots
                    WHERE captured_at >= '${since}'
                    ${if (excludeSeed()) "AND jenkins_instance_id != 'seed.buildbutler'" else ""}
                    GROUP BY date(captured_at)
                    ORDER BY date(captured_at)
                    """.trimIndent(), false).executeQuery()
                while (rs.next()) {
                    rows.add(mapOf(
                        "date"     to rs.getString("date"),
                        "avgDepth" to rs.getDouble("avg_depth"),
                        "maxDepth" to rs.getInt("max_depth")
                    ))
                }
                rows
            }
            val response = mapOf("success" to true, "data" to result)
            (response["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(response.filterKeys { it != "_statusCode" }))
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

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON: Gson = Gson()
    }
}
