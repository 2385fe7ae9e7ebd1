package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.PipelineRepository
import io.jenkins.plugins.buildbutler.db.repositories.TestRepository
import io.jenkins.plugins.buildbutler.db.tables.ConsoleLogsTable
import java.util.logging.Level
import java.util.logging.Logger
import javax.servlet.http.HttpServletResponse
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

class DashboardRootAction : RootAction {
    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON: Gson = Gson()
    }

    // ---- JSON API: Build Tests ----

    fun doApiBuildTests(
        req: StaplerRequest,
        rsp: StaplerResponse,
    ) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            val buildId = req.getParameter("buildId")

            var result =
                if (buildId == null) {
                    errorMap(400, "Missing 'buildId' parameter")
                } else {
                    val suites = TestRepository.getTestSuitesByBuildId(buildId)
                    val cases = TestRepository.getTestCasesByBuildId(buildId)

                    mapOf(
                        "success" to true,
                        "data" to
                            mapOf(
                                "suites" to suites,
                                "cases" to cases,
                            ),
                    )
                }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
            result = result.filterKeys { it != "_statusCode" }

            rsp.writer.write(GSON.toJson(result))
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

    // ---- JSON API: Test Enrichment ----

    fun doApiTestEnrichment(
        req: StaplerRequest,
        rsp: StaplerResponse,
    ) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            val jobName = req.getParameter("jobName")

            var result =
                if (jobName == null) {
                    errorMap(400, "Missing 'jobName' parameter")
                } else {
                    val limitParam = req.getParameter("limit")?.toIntOrNull() ?: 12
                    val histCount = limitParam.coerceIn(1, 50)
                    val excludeFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""

                    DatabaseManager.transaction(
                        DashboardRootActionDoApiTestEnrichmentClosure1x1(excludeFilter, histCount, jobName),
                    )
                }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            result = result.filterKeys { it != "_statusCode" }

            rsp.writer.write(GSON.toJson(result))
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

    // ---- JSON API: Build Stages ----

    fun doApiBuildStages(
        req: StaplerRequest,
        rsp: StaplerResponse,
    ) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            val buildId = req.getParameter("buildId")

            var result =
                if (buildId == null) {
                    errorMap(400, "Missing 'buildId' parameter")
                } else {
                    val stages = PipelineRepository.getStagesByBuildId(buildId)

                    mapOf("success" to true, "data" to stages)
                }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
            result = result.filterKeys { it != "_statusCode" }

            rsp.writer.write(GSON.toJson(result))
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

    // ---- JSON API: Console Log ----

    fun doApiBuildLog(
        req: StaplerRequest,
        rsp: StaplerResponse,
    ) {
        val format = req.getParameter("format")
        if (format == "raw") {
            // Raw text endpoint
            ensureDb()
            PostHogClient.capture("builds.log_viewed")
            val buildId =
                req.getParameter("buildId") ?: run {
                    rsp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing 'buildId' parameter")
                    return
                }

            val log =
                DatabaseManager
                    .transaction(DashboardRootActionDoApiBuildLogLogRecordClosure(buildId))
                    ?.let { it[ConsoleLogsTable.logContent] as String }

            if (log == null) {
                rsp.sendError(HttpServletResponse.SC_NOT_FOUND, "Console log not found for build")
                return
            }

            rsp.contentType = "text/plain; charset=utf-8"
            rsp.writer.write(log)
            return
        }

        // JSON log endpoint
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            PostHogClient.capture("builds.log_viewed")
            val buildId = req.getParameter("buildId")

            var result =
                if (buildId == null) {
                    errorMap(400, "Missing 'buildId' parameter")
                } else {
                    val log =
                        DatabaseManager
                            .transaction(DashboardRootActionDoApiBuildLogLogRecordClosure1x1(buildId))

                    if (log == null) {
                        errorMap(404, "Console log not found for build")
                    } else {
                        mapOf(
                            "success" to true,
                            "data" to
                                mapOf(
                                    "buildId" to buildId,
                                    "content" to log[ConsoleLogsTable.logContent],
                                    "originalSizeBytes" to log[ConsoleLogsTable.originalSizeBytes],
                                    "storedSizeBytes" to log[ConsoleLogsTable.storedSizeBytes],
                                    "truncated" to log[ConsoleLogsTable.truncated],
                                ),
                        )
                    }
                }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
            result = result.filterKeys { it != "_statusCode" }

            rsp.writer.write(GSON.toJson(result))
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
