package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.AgentRepository
import io.jenkins.plugins.buildbutler.db.repositories.TestRepository
import java.time.LocalDate
import java.util.logging.Level
import java.util.logging.Logger
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

open class DashboardRootAction : RootAction {

    /**
     * API: Get test health trend data.
     */
    fun doApiTestHealthTrend(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val daysStr = req.getParameter("days")
            val days = daysStr?.toIntOrNull()
            val from = req.getParameter("from")
            val to = req.getParameter("to")

            io.jenkins.plugins.buildbutler.analytics.PostHogClient.capture("tests.trend_viewed", mapOf("days" to (days ?: 30)))
            val trend = TestRepository.getTestHealthTrend(from, to, days ?: 30)
            val resp = mapOf("success" to true, "data" to trend)
            (resp["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(resp.filterKeys { it != "_statusCode" }))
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
     * API: Get per-job test trend data.
     * Parameters: jobs (comma-separated), days, from, to
     */
    fun doApiTestJobTrend(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val resp: Map<String, Any?> = run {
                val jobsParam = req.getParameter("jobs") ?: return@run errorMap(400, "Missing 'jobs' parameter")
                val jobs = jobsParam.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                if (jobs.isEmpty()) {
                    return@run errorMap(400, "No jobs specified")
                }

                val from = req.getParameter("from")
                val to = req.getParameter("to")
                val daysStr = req.getParameter("days")
                val days = daysStr?.toIntOrNull() ?: 30

                val startDate = if (from != null) LocalDate.parse(from) else LocalDate.now().minusDays(days.toLong())
                val endDate = if (to != null) LocalDate.parse(to) else LocalDate.now()

                val excludeSeed = excludeSeed()
                val seedFilter = if (excludeSeed) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
                // One bind placeholder per job name
                val jobPlaceholders = jobs.indices.joinToString(",") { "?" }

                val sql = """
                    SELECT b.job_name,
                           CAST(b.started_at AS DATE) AS d,
                           COALESCE(SUM(ts.pass_count), 0) AS passed,
                           COALESCE(SUM(ts.fail_count), 0) AS failed,
                           COALESCE(SUM(ts.skip_count), 0) AS skipped
                    FROM test_suites ts
                    INNER JOIN builds b ON ts.build_id = b.id
                    WHERE b.job_name IN ($jobPlaceholders)
                      AND b.started_at >= '$startDate' AND b.started_at <= '${endDate.plusDays(1)}'
                      $seedFilter
                    GROUP BY b.job_name, CAST(b.started_at AS DATE)
                    ORDER BY b.job_name, d
                """.trimIndent()

                val data: Map<String, List<Map<String, Any?>>> = DatabaseManager.transaction { conn ->
                    conn.prepareStatement(sql).use { stmt ->
                        jobs.forEachIndexed { index, name -> stmt.setString(index + 1, name) }
                        stmt.executeQuery().use { rs ->
                            val byJob = LinkedHashMap<String, MutableList<Map<String, Any?>>>()
                            while (rs.next()) {
                                byJob.getOrPut(rs.getString("job_name")) { mutableListOf() }.add(
                                    mapOf(
                                        "job_name" to rs.getObject("job_name")?.toString(),
                                        "date" to rs.getObject("d")?.toString()?.take(10),
                                        "pass_count" to ((rs.getObject("passed") as? Number)?.toInt()
                                            ?: 0),
                                        "fail_count" to ((rs.getObject("failed") as? Number)?.toInt()
                                            ?: 0),
                                        "skip_count" to ((rs.getObject("skipped") as? Number)?.toInt()
                                            ?: 0)
                                    )
                                )
                            }
                            byJob
                        }
                    }
                }
                mapOf("success" to true, "data" to data)
            }
            (resp["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(resp.filterKeys { it != "_statusCode" }))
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
     * API: Get test health grouped by job.
     * Parameters: from, to, limit (default 10), days (default 30)
     */
    fun doApiTestHealthByJob(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val from = req.getParameter("from")
            val to = req.getParameter("to")
            val limitStr = req.getParameter("limit")
            val limit = (limitStr?.toIntOrNull() ?: 10).coerceIn(1, 20)
            val daysStr = req.getParameter("days")
            val days = daysStr?.toIntOrNull() ?: 30

            val startDate = if (from != null) LocalDate.parse(from) else LocalDate.now().minusDays(days.toLong())
            val endDate = if (to != null) LocalDate.parse(to) else LocalDate.now()

            PostHogClient.capture("tests.health_by_job_viewed", mapOf("days" to days, "limit" to limit))
            val excludeSeed = excludeSeed()
            val seedFilter = if (excludeSeed) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""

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
                    WHERE b.started_at >= '$startDate' AND b.started_at <= '${endDate.plusDays(1)}'
                      $seedFilter
                    GROUP BY b.job_name, b.jenkins_instance_id
                    ORDER BY total_tests DESC
                    LIMIT $limit
                """.trimIndent()

            val data: List<Map<String, Any?>> = DatabaseManager.transaction { conn ->
                conn.createStatement().use { stmt ->
                    stmt.executeQuery(sql).use { rs ->
                        val rows = mutableListOf<Map<String, Any?>>()
                        while (rs.next()) {
                            rows.add(
                                mapOf(
                                    "job_name" to rs.getObject("job_name")?.toString(),
                                    "jenkins_instance_id" to rs.getObject("jenkins_instance_id")?.toString(),
                                    "total_tests" to ((rs.getObject("total_tests") as? Number)?.toInt()
                                        ?: 0),
                                    "pass_count" to ((rs.getObject("pass_count") as? Number)?.toInt()
                                        ?: 0),
                                    "fail_count" to ((rs.getObject("fail_count") as? Number)?.toInt()
                                        ?: 0),
                                    "skip_count" to ((rs.getObject("skip_count") as? Number)?.toInt()
                                        ?: 0),
                                    "avg_duration" to ((rs.getObject("avg_dur") as? Number)?.toLong()
                                        ?: 0L),
                                    "build_count" to ((rs.getObject("build_count") as? Number)
                                        ?.toInt() ?: 0)
                                )
                            )
                        }
                        rows
                    }
                }
            }
            val resp = mapOf("success" to true, "data" to data)
            (resp["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(resp.filterKeys { it != "_statusCode" }))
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
     * API: Get agents with reliability metrics.
     * Parameters: status, name, label (filter)
     */
    fun doApiAgents(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val statusFilter = req.getParameter("status")
            val nameFilter = req.getParameter("name")
            val labelFilter = req.getParameter("label")

            io.jenkins.plugins.buildbutler.analytics.PostHogClient.capture("agents.viewed")
            if (statusFilter != null || labelFilter != null) {
                io.jenkins.plugins.buildbutler.analytics.PostHogClient.capture("agents.filtered", mapOf(
                    "has_status_filter" to (statusFilter != null),
                    "has_label_filter" to (labelFilter != null)
                ))
            }
            val excludeSeed = if (excludeSeed()) "seed.buildbutler" else null

            val agents = AgentRepository.getAgentsWithReliability(statusFilter, nameFilter, labelFilter, excludeSeed)

            val resp = mapOf("success" to true, "data" to agents)
            (resp["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(resp.filterKeys { it != "_statusCode" }))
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
