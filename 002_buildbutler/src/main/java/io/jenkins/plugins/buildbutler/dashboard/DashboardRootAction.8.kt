package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.QueueItemsTable
import io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.logging.Level
import java.util.logging.Logger
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.LongColumnType
import org.jetbrains.exposed.sql.avg
import org.jetbrains.exposed.sql.castTo
import org.jetbrains.exposed.sql.count
import org.jetbrains.exposed.sql.innerJoin
import org.jetbrains.exposed.sql.max
import org.jetbrains.exposed.sql.sum
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON: Gson = Gson()
    }

    class LicenseException(message: String) : RuntimeException(message)

    // ─── API: Queue top labels ────────────────────────────────────────────────

    fun doApiQueueTopLabels(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("queue.top_labels_viewed")
            val days = req.getParameter("days")?.toIntOrNull() ?: 7
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 10)
                .coerceIn(1, 100)
            val fromParam = req.getParameter("from")
            val toParam = req.getParameter("to")
            val since = fromParam?.let { LocalDateTime.parse(it.take(10) + "T00:00:00") }
                ?: LocalDateTime.now().minusDays(days.toLong())
            val until = toParam?.let { LocalDateTime.parse(it.take(10) + "T23:59:59") }

            val data = DatabaseManager.transaction {
                val totalWait = QueueItemsTable.waitDurationMs.castTo<Long>(LongColumnType()).sum()
                val itemCount = QueueItemsTable.id.count()
                val avgWait = QueueItemsTable.waitDurationMs.avg()
                val maxWait = QueueItemsTable.waitDurationMs.max()
                val labelExpr = QueueItemsTable.assignedLabel

                // Op.TRUE stands in for a filter that doesn't apply
                val seedFilter = if (excludeSeed()) {
                    with(SqlExpressionBuilder) { QueueSnapshotsTable.jenkinsInstanceId neq "seed.buildbutler" }
                } else Op.TRUE
                val untilFilter = if (until != null) {
                    with(SqlExpressionBuilder) { QueueItemsTable.capturedAt lessEq until }
                } else Op.TRUE

                QueueItemsTable
                    .innerJoin(
                        QueueSnapshotsTable,
                        DashboardRootActionDoApiQueueTopLabelsDataClosure1x1x1,
                        DashboardRootActionDoApiQueueTopLabelsDataClosure1x1x2
                    )
                    .select(labelExpr, totalWait, itemCount, avgWait, maxWait)
                    .where(DashboardRootActionDoApiQueueTopLabelsDataClosure1x1x3(since, untilFilter, seedFilter))
                    .groupBy(labelExpr)
                    .orderBy(totalWait, SortOrder.DESC)
                    .limit(limit)
                    .map { row ->
                        mapOf(
                            "label" to (row[labelExpr] ?: "(none)"),
                            "totalWaitMs" to (row[totalWait] ?: 0L),
                            "count" to row[itemCount],
                            "avgWaitMs" to (row[avgWait]?.toDouble() ?: 0.0),
                            "maxWaitMs" to (row[maxWait] ?: 0)
                        )
                    }
            }
            val resp = mapOf("success" to true, "data" to data)
            val statusCode = resp["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            rsp.writer.write(GSON.toJson(resp.filterKeys { it != "_statusCode" }))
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

    // ─── API: Flaky tests ─────────────────────────────────────────────────────

    fun doApiFlakyTests(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 100).coerceIn(1, 500)
            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            val windowSize = 30
            val transitionThreshold = 5
            val reliabilityThreshold = 0.8
            PostHogClient.capture("flaky_tests.viewed", mapOf("days" to days))

            val fromParam = req.getParameter("from")
            val toParam = req.getParameter("to")
            // The parameters are parsed as ISO dates, so only the formatted date reaches the SQL string literals
            val since = if (fromParam != null) "${LocalDate.parse(fromParam.take(10))}T00:00:00" else LocalDateTime.now().minusDays(days.toLong()).toString()
            val toFilter = if (toParam != null) "AND b.started_at <= '${LocalDate.parse(toParam.take(10))}T23:59:59.999'" else ""
            val mainSeedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
            val sql = """
                    WITH with_lag AS (
                        SELECT
                            b.job_name,
                            tc.class_name,
                            tc.test_name,
                            tc.status,
                            LAG(tc.status) OVER (
                                PARTITION BY b.job_name, tc.class_name, tc.test_name
                                ORDER BY b.started_at
                            ) AS prev_status,
                            ROW_NUMBER() OVER (
                                PARTITION BY b.job_name, tc.class_name, tc.test_name
                                ORDER BY b.started_at DESC
                            ) AS rn
                        FROM test_cases tc
                        INNER JOIN builds b ON b.id = tc.build_id
                        WHERE b.started_at >= '$since'
                            $toFilter
                            $mainSeedFilter
                            AND b.is_archived = false
                    ),
                    windowed AS (
                        SELECT * FROM with_lag WHERE rn <= $windowSize
                    )
                    SELECT
                        job_name,
                        class_name,
                        test_name,
                        COUNT(*)::int AS total_runs,
                        COUNT(*) FILTER (WHERE status = 'PASSED')::int AS passed_runs,
                        COUNT(*) FILTER (WHERE status = 'FAILED')::int AS failed_runs,
                        COUNT(*) FILTER (WHERE prev_status IS NOT NULL AND status <> prev_status)::int AS transition_count,
                        MAX(CASE WHEN rn = 1 THEN status END) AS last_status,
                        MAX(CASE WHEN rn = 2 THEN status END) AS prev_recent_status,
                        BOOL_OR(status = 'FAILED' AND prev_status = 'PASSED') AS has_pass_to_fail,
                        BOOL_OR(status = 'PASSED' AND prev_status = 'FAILED') AS has_fail_to_pass
                    FROM windowed
                    GROUP BY job_name, class_name, test_name
                    HAVING COUNT(*) FILTER (WHERE status = 'PASSED') > 0
                       AND COUNT(*) FILTER (WHERE status = 'FAILED') > 0
                       AND (
                         COUNT(*) FILTER (WHERE prev_status IS NOT NULL AND status <> prev_status) >= $transitionThreshold
                         OR (COUNT(*) FILTER (WHERE status = 'PASSED')::float / NULLIF(COUNT(*), 0)) < $reliabilityThreshold
                       )
                    ORDER BY COUNT(*) FILTER (WHERE status = 'FAILED')::float / COUNT(*) DESC
                    LIMIT $limit
            """.trimIndent()
            val data = DatabaseManager.transaction(DashboardRootActionDoApiFlakyTestsDataClosure1x1(sql))
            val resp = mapOf("success" to true, "data" to data)
            val statusCode = resp["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            rsp.writer.write(GSON.toJson(resp.filterKeys { it != "_statusCode" }))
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
