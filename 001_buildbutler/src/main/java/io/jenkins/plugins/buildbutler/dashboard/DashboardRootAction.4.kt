package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import java.time.LocalDate
import java.util.logging.Level
import java.util.logging.Logger
import javax.servlet.http.HttpServletResponse
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
    }

    // ─── JSON API: Chart data ───────────────────────────────────────────────────

    @Suppress("unused")
    fun doApiBuildTrends(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            val from = req.getParameter("from")
            val to = req.getParameter("to")
            val startDate = if (from != null) LocalDate.parse(from) else LocalDate.now().minusDays(days.toLong())
            val endDate = if (to != null) LocalDate.parse(to) else LocalDate.now()

            val seedFilter = if (excludeSeed()) "AND jenkins_instance_id != 'seed.buildbutler'" else ""
            val jobsParam = req.getParameter("jobs")
            val jobFilter = if (!jobsParam.isNullOrBlank()) {
                val names = jobsParam.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                if (names.isNotEmpty()) "AND job_name IN (${names.joinToString(",", transform = DashboardRootActionDoApiBuildTrendsJobsFilterEscapedClosure1x1)})" else ""
            } else ""
            val sql = """
                SELECT SUBSTRING(started_at, 1, 10) AS d,
                       COUNT(*) AS total,
                       SUM(CASE WHEN status = 'SUCCESS' THEN 1 ELSE 0 END) AS success,
                       SUM(CASE WHEN status = 'FAILURE' THEN 1 ELSE 0 END) AS failure,
                       SUM(CASE WHEN status = 'UNSTABLE' THEN 1 ELSE 0 END) AS unstable,
                       SUM(CASE WHEN status = 'ABORTED' THEN 1 ELSE 0 END) AS aborted
                FROM builds
                WHERE started_at >= '$startDate' AND started_at <= '${endDate.plusDays(1)}'
                  $seedFilter
                  $jobFilter
                GROUP BY d
                ORDER BY d ASC
            """.trimIndent()

            val data = DatabaseManager.transaction(DashboardRootActionDoApiBuildTrendsDataClosure1x1(sql))
            val response = mapOf("success" to true, "data" to data)
            (response["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(response.filterKeys { it != "_statusCode" }))
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = HttpServletResponse.SC_SERVICE_UNAVAILABLE
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
        }
    }

    @Suppress("unused")
    fun doApiBuildStatusByJob(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            val fromStr = req.getParameter("from")
            val toStr = req.getParameter("to")
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 10).coerceIn(1, 20)
            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            val startDate = if (fromStr != null) LocalDate.parse(fromStr) else LocalDate.now().minusDays(days.toLong())
            val endDate = if (toStr != null) LocalDate.parse(toStr) else LocalDate.now()
            val seedFilter = if (excludeSeed()) "AND jenkins_instance_id != 'seed.buildbutler'" else ""
            val sql = """
                SELECT job_name AS jobName,
                       COUNT(*) AS total,
                       SUM(CASE WHEN status = 'SUCCESS' THEN 1 ELSE 0 END) AS success,
                       SUM(CASE WHEN status = 'FAILURE' THEN 1 ELSE 0 END) AS failure,
                       SUM(CASE WHEN status = 'UNSTABLE' THEN 1 ELSE 0 END) AS unstable,
                       SUM(CASE WHEN status = 'ABORTED' THEN 1 ELSE 0 END) AS aborted
                FROM builds
                WHERE started_at >= '$startDate' AND started_at <= '${endDate.plusDays(1)}'
                  $seedFilter
                GROUP BY job_name
                ORDER BY total DESC
                LIMIT $limit
            """.trimIndent()

            val data = DatabaseManager.transaction(DashboardRootActionDoApiBuildStatusByJobDataClosure1x1(sql))
            val response = mapOf("success" to true, "data" to data)
            (response["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(response.filterKeys { it != "_statusCode" }))
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = HttpServletResponse.SC_SERVICE_UNAVAILABLE
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
        }
    }

    @Suppress("unused")
    fun doApiDurationTrends(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            val from = req.getParameter("from")
            val to = req.getParameter("to")
            val jobNameParam = req.getParameter("jobName")
            val jobsParam = req.getParameter("jobs")
            val jobNames = jobsParam?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
            val startDate = if (from != null) LocalDate.parse(from) else LocalDate.now().minusDays(days.toLong())
            val endDate = if (to != null) LocalDate.parse(to) else LocalDate.now()

            val data = DatabaseManager.transaction(
                DashboardRootActionDoApiDurationTrendsDataClosure1x1(startDate, endDate, this, jobNameParam, jobNames)
            )
            val response = mapOf("success" to true, "data" to data)
            (response["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(response.filterKeys { it != "_statusCode" }))
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = HttpServletResponse.SC_SERVICE_UNAVAILABLE
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
        }
    }

}
