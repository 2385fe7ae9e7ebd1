package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.TriageRepository
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST
import java.util.logging.Level
import java.util.logging.Logger

// This excerpt holds the JSON API handlers for test tags and email rules.
// Each handler checks permissions where needed, runs its database work,
// and writes a JSON response, mapping failures to error statuses.
// Members used here but declared elsewhere:
//   private fun ensureDb()
//   private fun errorMap(statusCode: Int, message: String): Map<String, Any?>
class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
    }

    // An optional "_statusCode" entry becomes the HTTP status; the remaining entries are written as JSON.
    private fun writeJson(rsp: StaplerResponse, result: Map<String, Any?>) {
        (result["_statusCode"] as? Int)?.let { rsp.status = it }
        val output = result.filterKeys { it != "_statusCode" }
        rsp.writer.write(GSON.toJson(output))
    }

    // ---- Test Tags ----

    @POST
    fun doApiTestTagAdd(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val className = body.getString("className")
            val testName = body.getString("testName")
            val tag = body.getString("tag")
            TriageRepository.addTestTag(className!!, testName!!, tag!!)
            writeJson(rsp, mapOf("success" to true))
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
    fun doApiTestTagRemove(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val className = body.getString("className")
            val testName = body.getString("testName")
            val tag = body.getString("tag")
            TriageRepository.removeTestTag(className!!, testName!!, tag!!)
            writeJson(rsp, mapOf("success" to true))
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

    fun doApiTestTagsList(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val tags = DatabaseManager.transaction(DashboardRootActionDoApiTestTagsListTagsClosure1x1)
            writeJson(rsp, mapOf("success" to true, "data" to tags))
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

    // ---- Email Rules ----

    fun doApiEmailRules(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("notifications.email_rules_viewed")
            val data = DatabaseManager.transaction(DashboardRootActionDoApiEmailRulesDataClosure1x1)
            writeJson(rsp, mapOf("success" to true, "data" to data))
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
    fun doApiEmailRuleCreate(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("notifications.email_rule_created")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val id = java.util.UUID.randomUUID().toString()
            val now = java.time.LocalDateTime.now()
            DatabaseManager.transaction(DashboardRootActionDoApiEmailRuleCreateClosure1x1(id, body, this, now))
            writeJson(rsp, mapOf("success" to true, "data" to mapOf("id" to id)))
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
    fun doApiEmailRuleUpdate(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("notifications.email_rule_updated")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val id = body.getString("id")
            val updated = DatabaseManager.transaction(DashboardRootActionDoApiEmailRuleUpdateUpdatedClosure1x1(id, body))
            if (updated == 0) {
                writeJson(rsp, errorMap(404, "Email rule not found"))
                return
            }
            writeJson(rsp, mapOf("success" to true))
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
