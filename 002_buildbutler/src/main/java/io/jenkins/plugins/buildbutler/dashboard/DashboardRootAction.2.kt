package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.BuildRepository
import io.jenkins.plugins.buildbutler.db.repositories.PipelineRepository
import io.jenkins.plugins.buildbutler.db.repositories.TestRepository
import io.jenkins.plugins.buildbutler.db.tables.ConsoleLogsTable
import java.util.logging.Level
import java.util.logging.Logger
import org.jetbrains.exposed.sql.ResultRow
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)

        private val GSON: Gson = GsonBuilder().create()
    }

    class LicenseException(message: String) : RuntimeException(message)

    // ── API: build detail ────────────

    fun doApiBuild(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            PostHogClient.capture("builds.detail_viewed")

            val buildId = req.getParameter("id")
            val result: Map<String, Any?> = if (buildId == null) {
                errorMap(400, "Missing 'id' parameter")
            } else {
                val build = BuildRepository.getBuildById(buildId)
                if (build == null) {
                    errorMap(404, "Build not found")
                } else {
                    mapOf(
                        "success" to true,
                        "data" to build
                    )
                }
            }

            // "_statusCode" only carries the HTTP status and is left out of the JSON body
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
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

    fun doApiBuildTests(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()

            val buildId = req.getParameter("buildId")
            val result: Map<String, Any?> = if (buildId == null) {
                errorMap(400, "Missing 'buildId' parameter")
            } else {
                val suites = TestRepository.getTestSuitesByBuildId(buildId)
                val cases = TestRepository.getTestCasesByBuildId(buildId)

                mapOf(
                    "success" to true,
                    "data" to mapOf("suites" to suites, "cases" to cases)
                )
            }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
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

    fun doApiTestEnrichment(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()

            val jobName = req.getParameter("jobName")
            val result: Map<String, Any?> = if (jobName == null) {
                errorMap(400, "Missing 'jobName' parameter")
            } else {
                val historyLimit = (req.getParameter("limit")?.toIntOrNull() ?: 12).coerceIn(1, 50)
                val seedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""

                DatabaseManager.transaction(
                    DashboardRootActionDoApiTestEnrichmentClosure1x1(seedFilter, historyLimit, jobName)
                )
            }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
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

    fun doApiBuildStages(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()

            val buildId = req.getParameter("buildId")
            val result: Map<String, Any?> = if (buildId == null) {
                errorMap(400, "Missing 'buildId' parameter")
            } else {
                val stages = PipelineRepository.getStagesByBuildId(buildId)

                mapOf("success" to true, "data" to stages)
            }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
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

    fun doApiBuildLog(req: StaplerRequest, rsp: StaplerResponse) {
        // Raw format streams the stored log as plain text instead of JSON
        if (req.getParameter("format") == "raw") {
            ensureDb()
            PostHogClient.capture("builds.log_viewed")
            val buildId = req.getParameter("buildId") ?: run {
                rsp.sendError(400, "Missing 'buildId' parameter")
                return
            }
            val record: ResultRow = DatabaseManager.transaction(
                DashboardRootActionDoApiBuildLogLogRecordClosure(buildId)
            ) ?: run {
                rsp.sendError(404, "Console log not found for build")
                return
            }
            rsp.contentType = "text/plain; charset=utf-8"
            rsp.writer.write(record[ConsoleLogsTable.logContent])
            return
        }

        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            PostHogClient.capture("builds.log_viewed")

            val buildId = req.getParameter("buildId")
            val result: Map<String, Any?> = if (buildId == null) {
                errorMap(400, "Missing 'buildId' parameter")
            } else {
                val record: ResultRow? = DatabaseManager.transaction(
                    DashboardRootActionDoApiBuildLogLogRecordClosure1x1(buildId)
                )
                if (record == null) {
                    errorMap(404, "Console log not found for build")
                } else {
                    mapOf(
                        "success" to true,
                        "data" to mapOf(
                            "buildId" to buildId,
                            "content" to record[ConsoleLogsTable.logContent],
                            "originalSizeBytes" to record[ConsoleLogsTable.originalSizeBytes],
                            "storedSizeBytes" to record[ConsoleLogsTable.storedSizeBytes],
                            "truncated" to record[ConsoleLogsTable.truncated]
                        )
                    )
                }
            }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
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
}
