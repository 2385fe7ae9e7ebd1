package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.logging.Level
import java.util.logging.Logger

open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
    }

    // ---- API: Flaky tests ----

    /**
     * Query parameters: days (default 30), limit (default 100, 1..500), from, to.
     *
     * Detects flaky tests using LAG() window functions:
     *   - A test is flaky if it both passed and failed within its last 30 runs and either
     *     changed status at least 5 times or passed in less than 80% of those runs.
     *   - Signals: transition_count (number of status changes) and pass_rate over last 30 runs.
     *   - Results are ordered by failure rate descending.
     */
    fun doApiFlakyTests(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 100).coerceIn(1, 500)
            val days = req.getParameter("days")?.toIntOrNull() ?: 30

            val FLAKY_WINDOW_SIZE = 30
            val FLAKY_TRANSITION_THRESHOLD = 5
            val FLAKY_RELIABILITY_THRESHOLD = 0.80

            PostHogClient.capture("flaky_tests.viewed", mapOf("days" to days))

            val fromParam = req.getParameter("from")
            val toParam = req.getParameter("to")

            // Dates are parsed so that only plain ISO dates reach the SQL text
            val since = if (fromParam != null) {
                "${LocalDate.parse(fromParam)}T00:00:00"
            } else {
                LocalDateTime.now().minusDays(days.toLong()).toString()
            }
            val toFilter = toParam?.let { "AND b.started_at <= '${LocalDate.parse(it)}T23:59:59.999'" } ?: ""
            val seedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""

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
                            $seedFilter
                            AND b.is_archived = false
                    ),
                    windowed AS (
                        SELECT * FROM with_lag WHERE rn <= $FLAKY_WINDOW_SIZE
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
                         COUNT(*) FILTER (WHERE prev_status IS NOT NULL AND status <> prev_status) >= $FLAKY_TRANSITION_THRESHOLD
                         OR (COUNT(*) FILTER (WHERE status = 'PASSED')::float / NULLIF(COUNT(*), 0)) < $FLAKY_RELIABILITY_THRESHOLD
                       )
                    ORDER BY COUNT(*) FILTER (WHERE status = 'FAILED')::float / COUNT(*) DESC
                    LIMIT $limit
            """.trimIndent()

            val data = DatabaseManager.transaction(DashboardRootActionDoApiFlakyTestsDataClosure1x1(sql))
            val result = mapOf("success" to true, "data" to data)
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(result.filterKeys { it != "_statusCode" }))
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

    // ==================== Flaky Test Analytics ====================

    /**
     * Query parameters: days (default 30), from, to.
     *
     * Returns daily flaky test counts: date, flaky_count.
     * A test is flaky on a given date if its status changed vs the previous
     * run in the same job (PASS→FAIL or FAIL→PASS).
     */
    fun doApiFlakyTestsTrend(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            val fromParam = req.getParameter("from")
            val toParam = req.getParameter("to")

            // Dates are parsed so that only plain ISO dates reach the SQL text
            val since = if (fromParam != null) {
                "${LocalDate.parse(fromParam)}T00:00:00"
            } else {
                LocalDateTime.now().minusDays(days.toLong()).toString()
            }
            val toFilter = toParam?.let { "AND b.started_at <= '${LocalDate.parse(it)}T23:59:59.999'" } ?: ""
            val seedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""

            val sql = """
                    WITH with_lag AS (
                        SELECT
                            b.started_at::date AS dt,
                            b.job_name,
                            tc.class_name,
                            tc.test_name,
                            tc.status,
                            LAG(tc.status) OVER (
                                PARTITION BY b.job_name, tc.class_name, tc.test_name
                                ORDER BY b.started_at
                            ) AS prev_status
                        FROM test_cases tc
                        INNER JOIN builds b ON b.id = tc.build_id
                        WHERE b.started_at >= '$since'
                            $toFilter
                            $seedFilter
                            AND b.is_archived = false
                    )
                    SELECT
                        dt AS date,
                        COUNT(DISTINCT CASE
                            WHEN (status = 'FAILED' AND prev_status = 'PASSED')
                              OR (status = 'PASSED' AND prev_status = 'FAILED')
                            THEN job_name || '::' || class_name || '::' || test_name
                        END)::int AS flaky_count
                    FROM with_lag
                    GROUP BY dt
                    ORDER BY dt
            """.trimIndent()

            val data = DatabaseManager.transaction(DashboardRootActionDoApiFlakyTestsTrendDataClosure1x1(sql))
            val result = mapOf("success" to true, "data" to data)
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(result.filterKeys { it != "_statusCode" }))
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
     * Query parameters: jobName, className, testName (all required).
     *
     * Returns the run history of one test in a job.
     */
    fun doApiFlakyTestHistory(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val result = run {
                val jobName = req.getParameter("jobName") ?: return@run errorMap(400, "Missing 'jobName' parameter")
                val className = req.getParameter("className") ?: return@run errorMap(400, "Missing 'className' parameter")
                val testName = req.getParameter("testName") ?: return@run errorMap(400, "Missing 'testName' parameter")
                val seedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
                val data = DatabaseManager.transaction(
                    DashboardRootActionDoApiFlakyTestHistoryDataClosure1x1(jobName, className, testName, seedFilter)
                )
                mapOf("success" to true, "data" to data)
            }
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(result.filterKeys { it != "_statusCode" }))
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
     * Query parameter: date (required).
     *
     * Returns flaky tests that became flaky on the given date (status changed vs previous run).
     */
    fun doApiFlakyTestsByDate(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val result = run {
                val dateParam = req.getParameter("date") ?: return@run errorMap(400, "Missing 'date' parameter")
                // Parsed so that only a plain ISO date reaches the SQL text
                val date = LocalDate.parse(dateParam).toString()
                val seedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
                val sql = """
                        WITH with_lag AS (
                            SELECT
                                b.started_at::date AS dt,
                                b.job_name,
                                b.build_number,
                                b.id AS build_id,
                                b.started_at,
                                tc.class_name,
                                tc.test_name,
                                tc.status,
                                tc.error_message,
                                tc.duration,
                                LAG(tc.status) OVER (
                                    PARTITION BY b.job_name, tc.class_name, tc.test_name
                                    ORDER BY b.started_at
                                ) AS prev_status
                            FROM test_cases tc
                            INNER JOIN builds b ON b.id = tc.build_id
                            WHERE b.is_archived = false
                                $seedFilter
                        )
                        SELECT
                            job_name,
                            class_name,
                            test_name,
                            status,
                            prev_status,
                            error_message,
                            build_number,
                            build_id,
                            started_at,
                            duration
                        FROM with_lag
                        WHERE dt = '$date'::date
                            AND prev_status IS NOT NULL
                            AND (
                                (status = 'FAILED' AND prev_status = 'PASSED')
                                OR (status = 'PASSED' AND prev_status = 'FAILED')
                            )
                        ORDER BY started_at DESC
                """.trimIndent()
                val data = DatabaseManager.transaction(DashboardRootActionDoApiFlakyTestsByDateDataClosure1x1(sql))
                mapOf("success" to true, "data" to data)
            }
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(result.filterKeys { it != "_statusCode" }))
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
