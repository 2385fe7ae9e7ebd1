package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import java.time.LocalDate
import java.util.logging.Level
import java.util.logging.Logger
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
    }

    // ========== JSON API ==========

    fun doApiBuildTrends(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()

            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            val from = req.getParameter("from")
            val to = req.getParameter("to")

            val startDate: LocalDate
            val endDate: LocalDate
            if (from != null) {
                startDate = LocalDate.parse(from.take(10))
            } else {
                startDate = LocalDate.now().minusDays(days.toLong())
            }
            if (to != null) {
                endDate = LocalDate.parse(to.take(10))
            } else {
                endDate = LocalDate.now()
            }

            val seedFilter = if (excludeSeed()) "AND jenkins_instance_id != 'seed.buildbutler'" else ""

            // 특정 잡 목록 필터 (미지정 시 전체 합계)
            val jobNames: List<String>? = req.getParameter("jobs")
                ?.split(",")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
            val jobFilter = if (!jobNames.isNullOrEmpty()) {
                "AND job_name IN (${jobNames.joinToString(",", transform = DashboardRootActionDoApiBuildTrendsJobsFilterEscapedClosure1x1)})"
            } else ""

            // started_at is compared as a string against the date bounds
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
            val result = mapOf("success" to true, "data" to data)
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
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

    fun doApiBuildStatusByJob(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()

            val from = req.getParameter("from")
            val to = req.getParameter("to")
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 10).coerceIn(1, 20)
            val days = req.getParameter("days")?.toIntOrNull() ?: 30

            val startDate: LocalDate
            val endDate: LocalDate
            if (from != null) {
                startDate = LocalDate.parse(from.take(10))
            } else {
                startDate = LocalDate.now().minusDays(days.toLong())
            }
            if (to != null) {
                endDate = LocalDate.parse(to.take(10))
            } else {
                endDate = LocalDate.now()
            }

            val seedFilter = if (excludeSeed()) "AND jenkins_instance_id != 'seed.buildbutler'" else ""

            // 잡 이름 기준 그룹 집계 (Top N만 반환)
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
            val result = mapOf("success" to true, "data" to data)
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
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

    fun doApiDurationTrends(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()

            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            val from = req.getParameter("from")
            val to = req.getParameter("to")
            val jobName = req.getParameter("jobName")

            // 특정 잡 목록 필터
            val jobNames: List<String>? = req.getParameter("jobs")
                ?.split(",")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }

            val startDate: LocalDate
            val endDate: LocalDate
            if (from != null) {
                startDate = LocalDate.parse(from.take(10))
            } else {
                startDate = LocalDate.now().minusDays(days.toLong())
            }
            if (to != null) {
                endDate = LocalDate.parse(to.take(10))
            } else {
                endDate = LocalDate.now()
            }

            val data = DatabaseManager.transaction(DashboardRootActionDoApiDurationTrendsDataClosure1x1(startDate, endDate, this, jobName, jobNames))
            val result = mapOf("success" to true, "data" to data)
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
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

    class LicenseException(message: String) : RuntimeException(message)

}
