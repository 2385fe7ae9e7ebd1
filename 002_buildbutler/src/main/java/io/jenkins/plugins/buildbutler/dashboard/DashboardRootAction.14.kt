package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.TriageRepository
import java.util.logging.Level
import java.util.logging.Logger
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST

open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON: Gson = Gson()
    }

    class LicenseException(message: String) : RuntimeException(message)

    // --- API: Build Triage Delete ---

    /**
     * Delete a build triage note.
     * Body: { buildId }
     */
    @POST
    @Suppress("unused")
    fun doApiBuildTriageNoteDelete(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("triage.build_note_deleted")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = req.reader.readText()
            val json = JSONObject.fromObject(body)
            val buildId = json.getString("buildId")
            val deleted = DatabaseManager.transaction(DashboardRootActionDoApiBuildTriageNoteDeleteDeletedClosure1x1(buildId))
            val result = if (deleted == 0) errorMap(404, "Triage note not found")
            else mapOf("success" to true)
            // A "_statusCode" entry sets the HTTP status and is not sent to the client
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

    // --- Test Triage Notes ---

    /**
     * Get all test triage notes.
     */
    @Suppress("unused")
    fun doApiTestTriageNotes(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val notes = TriageRepository.getAllTestTriageNotes()
            val result = mapOf("success" to true, "data" to notes)
            // A "_statusCode" entry sets the HTTP status and is not sent to the client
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

    /**
     * Save a test triage note (upsert).
     * Body: { buildId, className, testName, notes, userId }
     */
    @POST
    @Suppress("unused")
    fun doApiTestTriageNoteSave(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("triage.test_note_saved")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = req.reader.readText()
            val json = JSONObject.fromObject(body)
            val buildId = json.getString("buildId")
            val className = json.getString("className")
            val testName = json.getString("testName")
            val notes = json.getString("notes")
            val jenkinsUser = json.optString("userId", Jenkins.getAuthentication2().name ?: "unknown")
            val userId = TriageRepository.resolveUserId(jenkinsUser) // Resolve Jenkins username → internal user id
            TriageRepository.upsertTestTriageNote(buildId, className, testName, notes, userId)
            val result = mapOf("success" to true)
            // A "_statusCode" entry sets the HTTP status and is not sent to the client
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

    /**
     * Delete a test triage note.
     * Body: { id }
     */
    @POST
    @Suppress("unused")
    fun doApiTestTriageNoteDelete(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("triage.test_note_deleted")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = req.reader.readText()
            val json = JSONObject.fromObject(body)
            val id = json.getString("id")
            val deleted = TriageRepository.deleteTestTriageNote(id)
            val result = if (!deleted) errorMap(404, "Test triage note not found")
            else mapOf("success" to true)
            // A "_statusCode" entry sets the HTTP status and is not sent to the client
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

    /**
     * Unlink a Jira ticket from specific test triage notes (by class::test keys).
     * Body: { buildId, jiraKey, tests: ["class::test", ...] }
     */
    @POST
    @Suppress("unused")
    fun doApiUnlinkJiraFromTests(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            Jenkins.get().checkPermission(Jenkins.READ)
            ensureDb()
            val body = req.reader.readText()
            val json = JSONObject.fromObject(body)
            val buildId = json.getString("buildId")
            val jiraKey = json.getString("jiraKey")
            val tests = json.getJSONArray("tests").map { it.toString() }
            tests.forEach { testKey ->
                val parts = testKey.split("::", limit = 2)
                if (parts.size == 2) TriageRepository.unlinkJiraFromTestNote(buildId, parts[0], parts[1], jiraKey)
            }
            val result = mapOf("success" to true, "unlinked" to tests.size)
            // A "_statusCode" entry sets the HTTP status and is not sent to the client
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
