package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.TestRepository
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.logging.Level
import java.util.logging.Logger
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

class DashboardRootAction : RootAction {

    private companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
    }

    fun doApiFlakyTestsTrend(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val rangeDays = req.getParameter("days")?.toIntOrNull() ?: 30
            val fromParam = req.getParameter("from")
            val toParam = req.getParameter("to")

            // Dates are parsed first so only ISO dates end up in the SQL text
            val fromDateStr = if (fromParam != null) "${LocalDate.parse(fromParam)}T00:00:00" else LocalDateTime.now().minusDays(rangeDays.toLong()).toString()
            val toDateClause = if (toParam != null) "AND b.started_at <= '${LocalDate.parse(toParam)}T23:59:59.999'" else ""
            val seedClause = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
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
                    WHERE b.started_at >= '${fromDateStr}'
                        ${toDateClause}
                        ${seedClause}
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
            val result = DatabaseManager.transaction(DashboardRootActionDoApiFlakyTestsTrendDataClosure1x1(sql))
            rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to result)))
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

    fun doApiFlakyTestHistory(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val result = run {
                val jobName = req.getParameter("jobName")
                    ?: return@run errorMap(400, "Missing 'jobName' parameter")
                val className = req.getParameter("className")
                    ?: return@run errorMap(400, "Missing 'className' parameter")
                val testName = req.getParameter("testName")
                    ?: return@run errorMap(400, "Missing 'testName' parameter")

                val seedClause = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
                val rows = DatabaseManager.transaction(
                    DashboardRootActionDoApiFlakyTestHistoryDataClosure1x1(jobName, className, testName, seedClause)
                )
                mapOf("success" to true, "data" to rows)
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

    fun doApiFlakyTestsByDate(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val result = run {
                val dateStr = req.getParameter("date")
                    ?: return@run errorMap(400, "Missing 'date' parameter")

                val seedClause = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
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
                            ${seedClause}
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
                    WHERE dt = '${LocalDate.parse(dateStr)}'::date
                        AND prev_status IS NOT NULL
                        AND (
                            (status = 'FAILED' AND prev_status = 'PASSED')
                            OR (status = 'PASSED' AND prev_status = 'FAILED')
                        )
                    ORDER BY started_at DESC
                """.trimIndent()
                val rows = DatabaseManager.transaction(DashboardRootActionDoApiFlakyTestsByDateDataClosure1x1(sql))
                mapOf("success" to true, "data" to rows)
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

    fun doApiTestHistory(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("tests.history_searched", mapOf(
                "has_pattern" to (req.getParameter("pattern") != null)
            ))
            val result = run {
                val pattern = req.getParameter("pattern")
                    ?: return@run errorMap(400, "Missing 'pattern' parameter")
                val limit = (req.getParameter("limit")?.toIntOrNull() ?: 100).coerceIn(1, 500)

                val rows = TestRepository.getTestHistory(pattern, limit)

                mapOf("success" to true, "data" to rows)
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

    class LicenseException(message: String) : RuntimeException(message)
}
