package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.repositories.TriageRepository
import java.util.logging.Level
import java.util.logging.Logger
import jenkins.model.Jenkins
import kotlin.io.readText
import net.sf.json.JSONObject
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST

class DashboardRootAction : RootAction {

    fun doApiTestTriageNotes(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val data = TriageRepository.getAllTestTriageNotes()
            val result = mapOf("success" to true, "data" to data)
            val statusCode = result["_statusCode"]
            if (statusCode is Int) rsp.status = statusCode
            val clean = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(clean))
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
    fun doApiTestTriageNoteSave(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("triage.test_note_saved")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val buildId = body.getString("buildId")
            val className = body.getString("className")
            val testName = body.getString("testName")
            val notes = body.getString("notes")
            val userId = TriageRepository.resolveUserId(body.optString("userId", Jenkins.getAuthentication2().name ?: "unknown"))
            TriageRepository.upsertTestTriageNote(buildId, className, testName, notes, userId)
            val result: Map<String, Any?> = mapOf("success" to true)
            val statusCode = result["_statusCode"]
            if (statusCode is Int) rsp.status = statusCode
            val clean = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(clean))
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
    fun doApiTestTriageNoteDelete(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("triage.test_note_deleted")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val noteId = body.getString("id")
            val deleted = TriageRepository.deleteTestTriageNote(noteId)
            val result = if (!deleted) {
                errorMap(404, "Test triage note not found")
            } else {
                mapOf("success" to true)
            }
            val statusCode = result["_statusCode"]
            if (statusCode is Int) rsp.status = statusCode
            val clean = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(clean))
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

    fun doApiJiraSettings(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("jira.settings_viewed")
            val cfg = config()
            val data = mapOf(
                "jiraBaseUrl" to cfg.jiraBaseUrl.ifBlank { null },
                "jiraEmail" to cfg.jiraEmail.ifBlank { null },
                "hasApiToken" to !cfg.getJiraApiTokenValue().isBlank()
            )
            val result = mapOf("success" to true, "data" to data)
            val statusCode = result["_statusCode"]
            if (statusCode is Int) rsp.status = statusCode
            val clean = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(clean))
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
