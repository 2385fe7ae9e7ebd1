package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.TriageRepository
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST
import java.time.LocalDateTime
import java.util.logging.Level
import java.util.logging.Logger

open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
        private val HTTP_CLIENT = OkHttpClient()
    }

    class LicenseException(message: String) : RuntimeException(message)

    // ---- Notifications: Slack ----

    fun doApiSlackLogs(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("notifications.slack_logs_viewed")
            val page = req.getParameter("page")?.toIntOrNull() ?: 1
            val pageSize = (req.getParameter("pageSize")?.toIntOrNull() ?: 20).coerceIn(1, 200)
            val statusFilter = req.getParameter("status")
            val (logs, total) = DatabaseManager.transaction(
                DashboardRootActionDoApiSlackLogsClosure1x1(statusFilter, page, pageSize)
            )
            val result = mapOf(
                "success" to true,
                "data" to logs,
                "pagination" to mapOf(
                    "page" to page,
                    "pageSize" to pageSize,
                    "total" to total,
                    "totalPages" to ((total + pageSize - 1).toLong() / pageSize)
                )
            )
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

    @POST
    fun doApiSlackTest(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("notifications.slack_tested")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            val cfg = config()
            val webhookUrl = cfg.getSlackWebhookUrlValue()
            val result = if (webhookUrl.isBlank()) {
                errorMap(400, "Slack webhook URL is not configured")
            } else {
                val json = """{"text":"Build Butler Local - test message sent successfully!"}"""
                val request = Request.Builder()
                    .url(webhookUrl)
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .build()
                try {
                    HTTP_CLIENT.newCall(request).execute().use { resp ->
                        if (resp.isSuccessful) {
                            mapOf("success" to true, "message" to "Test message sent to Slack")
                        } else {
                            errorMap(502, "Slack returned HTTP ${resp.code}")
                        }
                    }
                } catch (e: Exception) {
                    LOGGER.log(Level.WARNING, "Slack test message failed", e)
                    errorMap(502, "Slack error: ${e.message}")
                }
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

    fun doApiBuildTriageNote(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("triage.build_note_viewed")
            val buildId = req.getParameter("buildId")
            val result = if (buildId == null) {
                errorMap(400, "Missing 'buildId' parameter")
            } else {
                val note = TriageRepository.getBuildTriageNote(buildId)
                mapOf("success" to true, "data" to note)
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

    @POST
    fun doApiBuildTriageNoteSave(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("triage.build_note_saved")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val buildId = body.getString("buildId")
            val notes = body.getString("notes")
            val jenkinsUser = body.optString("userId", Jenkins.getAuthentication2().name ?: "unknown")

            val resolvedUserId = TriageRepository.resolveUserId(jenkinsUser)
            val now = LocalDateTime.now()
            DatabaseManager.transaction(
                DashboardRootActionDoApiBuildTriageNoteSaveClosure1x1(buildId, notes, resolvedUserId, now)
            )

            val result: Map<String, Any> = mapOf("success" to true)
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

}
