package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.AgentRepository
import io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable
import java.util.logging.Logger
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.TextColumnType
import org.jetbrains.exposed.sql.avg
import org.jetbrains.exposed.sql.castTo
import org.jetbrains.exposed.sql.max
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

// JSON API endpoints for agent reliability and queue depth trends.
class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
    }

    fun doApiAgentReliability(req: StaplerRequest, rsp: StaplerResponse) = withJsonResponse(rsp) {
        ensureDb()
        PostHogClient.capture("agents.reliability_viewed")
        val agentId = req.getParameter("agentId")
            ?: return@withJsonResponse errorMap(400, "Missing 'agentId' parameter")
        val days = req.getParameter("days")?.toIntOrNull() ?: 30
        val data = AgentRepository.getReliability(agentId, days)
        mapOf("success" to true, "data" to data)
    }

    fun doApiQueueDepthTrend(req: StaplerRequest, rsp: StaplerResponse) = withJsonResponse(rsp) {
        ensureDb()
        val days = req.getParameter("days")?.toIntOrNull() ?: 7
        PostHogClient.capture("queue.trend_viewed", mapOf("days" to days))
        val since = java.time.LocalDateTime.now().minusDays(days.toLong())
        // Aggregate column expressions; the query itself is run as raw SQL below.
        val dateCol = QueueSnapshotsTable.capturedAt.castTo<String>(TextColumnType())
        val avgDepth = QueueSnapshotsTable.queueDepth.avg()
        val maxDepth = QueueSnapshotsTable.queueDepth.max()
        val data = DatabaseManager.transaction {
            val filter = if (excludeSeed()) {
                with(SqlExpressionBuilder) { QueueSnapshotsTable.jenkinsInstanceId neq "seed.buildbutler" }
            } else {
                Op.TRUE
            }
            val conn = org.jetbrains.exposed.sql.transactions.TransactionManager.current().connection
            val results = mutableListOf<Map<String, Any?>>()
            val stmt = conn.prepareStatement(
                """
                    SELECT
                        date(captured_at) AS date,
                        ROUND(AVG(queue_depth)::numeric, 1) AS avg_depth,
                        MAX(queue_depth) AS max_depth
                    FROM queue_snapshots
                    WHERE captured_at >= '$since'
                    ${if (excludeSeed()) "AND jenkins_instance_id != 'seed.buildbutler'" else ""}
                    GROUP BY date(captured_at)
                    ORDER BY date(captured_at)
                    """.trimIndent(),
                false,
            )
            val rs = stmt.executeQuery()
            while (rs.next()) {
                results.add(
                    mapOf(
                        "date" to rs.getString("date"),
                        "avgDepth" to rs.getDouble("avg_depth"),
                        "maxDepth" to rs.getInt("max_depth"),
                    )
                )
            }
            results
        }
        mapOf("success" to true, "data" to data)
    }
}
