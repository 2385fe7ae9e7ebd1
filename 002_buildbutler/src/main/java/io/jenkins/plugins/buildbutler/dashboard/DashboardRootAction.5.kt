package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.TestRepository
import org.jetbrains.exposed.sql.TextColumnType
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import java.time.LocalDate
import java.util.logging.Logger

class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER: Logger = Logger.getLogger(DashboardRootAction::class.java.name)

        private val GSON: Gson = Gson()
    }

    /** Thrown when a feature requires a license; reported to the client as HTTP 402. */
    class LicenseException(message: String) : RuntimeException(message)

    /** Returns the daily test health trend. */
    fun doApiTestHealthTrend(req: StaplerRequest, rsp: StaplerResponse) {
        withJsonResponse(rsp) {
            ensureDb()
            val days = req.getParameter("days")?.toIntOrNull()
            val from = req.getParameter("from")
            val to = req.getParameter("to")

            PostHogClient.capture("tests.trend_viewed", mapOf("days" to (days ?: 30)))

            val data = TestRepository.getTestHealthTrend(from, to, days ?: 30)
            mapOf("success" to true, "data" to data)
        }
    }

    /** Returns per-job daily test health for the comma-separated jobs in the "jobs" parameter. */
    fun doApiTestJobTrend(req: StaplerRequest, rsp: StaplerResponse) {
        withJsonResponse(rsp) {
            ensureDb()
            val jobs = req.getParameter("jobs")
            if (jobs == null) {
                return@withJsonResponse errorMap(400, "Missing 'jobs' parameter")
            }
            val jobList = jobs.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            if (jobList.isEmpty()) {
                return@withJsonResponse errorMap(400, "No jobs specified")
            }
            val from = req.getParameter("from")
            val to = req.getParameter("to")
            val days = req.getParameter("days")?.toIntOrNull() ?: 30

            val fromDate = if (from != null) LocalDate.parse(from.take(10)) else LocalDate.now().minusDays(days.toLong())
            val toDate = if (to != null) LocalDate.parse(to.take(10)) else LocalDate.now()

            val seedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
            // One bind parameter per job name
            val placeholders = jobList.indices.joinToString(",") { "?" }
            val sql = """
                SELECT b.job_name,
                       CAST(b.started_at AS DATE) AS d,
                       COALESCE(SUM(ts.pass_count), 0) AS passed,
                       COALESCE(SUM(ts.fail_count), 0) AS failed,
                       COALESCE(SUM(ts.skip_count), 0) AS skipped
                FROM test_suites ts
                INNER JOIN builds b ON ts.build_id = b.id
                WHERE b.job_name IN ($placeholders)
                  AND b.started_at >= '$fromDate' AND b.started_at <= '${toDate.plusDays(1)}'
                  $seedFilter
                GROUP BY b.job_name, CAST(b.started_at AS DATE)
                ORDER BY b.job_name, d
            """.trimIndent()

            val data = DatabaseManager.transaction {
                val results = linkedMapOf<String, MutableList<Map<String, Any?>>>()
                exec(sql, jobList.map { TextColumnType() to it }) { rs ->
                    while (rs.next()) {
                        val total = rs.getInt("passed") + rs.getInt("failed") + rs.getInt("skipped")
                        results.getOrPut(rs.getString("job_name")) { mutableListOf() }.add(
                            mapOf(
                                "date" to rs.getString("d"),
                                "jobName" to rs.getString("job_name"),
                                "total" to total,
                                "passed" to rs.getInt("passed"),
                                "failed" to rs.getInt("failed"),
                                "skipped" to rs.getInt("skipped")
                            )
                        )
                    }
                }
                results
            }
            mapOf("success" to true, "data" to data)
        }
    }

    /** Returns the top jobs ranked by total test count. */
    fun doApiTestHealthByJob(req: StaplerRequest, rsp: StaplerResponse) {
        withJsonResponse(rsp) {
            ensureDb()

            val from = req.getParameter("from")
            val to = req.getParameter("to")
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 10).coerceIn(1, 20)
            val days = req.getParameter("days")?.toIntOrNull() ?: 30

            val fromDate = if (from != null) LocalDate.parse(from.take(10)) else LocalDate.now().minusDays(days.toLong())
            val toDate = if (to != null) LocalDate.parse(to.take(10)) else LocalDate.now()

            PostHogClient.capture("tests.health_by_job_viewed", mapOf("days" to days, "limit" to limit))

            val seedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
            val sql = """
                SELECT b.job_name,
                       b.jenkins_instance_id,
                       COALESCE(SUM(ts.total_count), 0) AS total_tests,
                       COALESCE(SUM(ts.pass_count), 0) AS pass_count,
                       COALESCE(SUM(ts.fail_count), 0) AS fail_count,
                       COALESCE(SUM(ts.skip_count), 0) AS skip_count,
                       AVG(ts.duration) AS avg_dur,
                       COUNT(DISTINCT b.id) AS build_count
                FROM test_suites ts
                INNER JOIN builds b ON ts.build_id = b.id
                WHERE b.started_at >= '$fromDate' AND b.started_at <= '${toDate.plusDays(1)}'
                  $seedFilter
                GROUP BY b.job_name, b.jenkins_instance_id
                ORDER BY total_tests DESC
                LIMIT $limit
            """.trimIndent()

            val data = DatabaseManager.transaction {
                exec(sql) { row ->
                    val rows = mutableListOf<Map<String, Any?>>()
                    while (row.next()) {
                        rows.add(
                            mapOf(
                                "jobName" to row.getString(1),
                                "instanceId" to row.getString(2),
                                "total" to row.getInt(3),
                                "passed" to row.getInt(4),
                                "failed" to row.getInt(5),
                                "skipped" to row.getInt(6),
                                "wallTime" to row.getDouble(7),
                                "buildCount" to row.getInt(8)
                            )
                        )
                    }
                    rows
                } ?: emptyList()
            }
            mapOf("success" to true, "data" to data)
        }
    }
}
