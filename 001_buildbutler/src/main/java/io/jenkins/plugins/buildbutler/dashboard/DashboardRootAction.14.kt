package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.TriageRepository
import jenkins.model.Jenkins
import kotlin.io.readText
import kotlin.io.use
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
        private val HTTP_CLIENT = OkHttpClient()
        private val GSON: Gson = GsonBuilder().disableHtmlEscaping().create()
    }

    fun doApiSlackLogs(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("notifications.slack_logs_viewed")
            val page = req.getParameter("page")?.toIntOrNull() ?: 1
            val pageSize = (req.getParameter("pageSize")?.toIntOrNull() ?: 20).coerceIn(1, 200)
            val status = req.getParameter("status")

            val (logs, total) = DatabaseManager.transaction(DashboardRootActionDoApiSlackLogsClosure1x1(status, page, pageSize))

            val result = mapOf(
                "success" to true,
                "data" to logs,
                "pagination" to mapOf("page" to page, "pageSize" to pageSize, "total" to total, "totalPages" to (total + pageSize - 1) / pageSize),
            )
            val sc = result["_statusCode"] as? Int
            if (sc != null) rsp.status = sc
            val body = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(body))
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
            val result: Map<String, Any?> = if (webhookUrl.isBlank()) {
                errorMap(400, "Slack webhook URL is not configured")
            } else {
                val payload = """{"text":"Build Butler Local - test message sent successfully!"}"""
                val request = Request.Builder()
                    .url(webhookUrl)
                    .post(payload.toRequestBody("application/json".toMediaType()))
                    .build()
                try {
                    HTTP_CLIENT.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            mapOf("success" to true, "message" to "Test message sent to Slack")
                        } else {
                            errorMap(502, "Slack returned HTTP ${response.code}")
                        }
                    }
                } catch (e: Exception) {
                    LOGGER.log(Level.WARNING, "Slack test message failed", e)
                    errorMap(502, "Slack error: ${e.message}")
                }
            }
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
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
            val sc = result["_statusCode"] as? Int
            if (sc != null) rsp.status = sc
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

    /** Save a triage note for a build. Requires ADMINISTER. */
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
            val userId = TriageRepository.resolveUserId(
                body.optString("userId", Jenkins.getAuthentication2().name ?: "unknown"),
            )

            val now = LocalDateTime.now()
            DatabaseManager.transaction(DashboardRootActionDoApiBuildTriageNoteSaveClosure1x1(buildId, notes, userId, now))

            val result = mapOf("success" to true)
            val sc = result["_statusCode"] as? Int
            if (sc != null) rsp.status = sc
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

    /** Delete a triage note for a build. Requires ADMINISTER. */
    @POST
    fun doApiBuildTriageNoteDelete(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("triage.build_note_deleted")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val buildId = body.getString("buildId")

            val deleted = DatabaseManager.transaction(DashboardRootActionDoApiBuildTriageNoteDeleteDeletedClosure1x1(buildId))

            val result = if (deleted == 0) errorMap(404, "Triage note not found") else mapOf("success" to true)
            val sc = result["_statusCode"] as? Int
            if (sc != null) rsp.status = sc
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
