package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import java.util.logging.Level
import java.util.logging.Logger
import javax.servlet.http.HttpServletResponse
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST

/**
 * Root action that provides the BuildButler Dashboard.
 */
@Suppress("unused")
open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)

        private val GSON: Gson = GsonBuilder().create()
    }

    class LicenseException(message: String) : RuntimeException(message)

    @POST
    fun doSaveTestrailMappings(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            val staplerJenkins = Jenkins.get()
            staplerJenkins.checkPermission(Jenkins.READ)
            val body = JSONObject.fromObject(req.reader.readText())
            val mappingsJson = body.optString("mappingsJson", "")

            val cfg = config()
            cfg.updateTestrailMappings(mappingsJson)

            val data = mapOf("success" to true)
            // A "_statusCode" entry sets the HTTP status and is not written to the body
            val statusCode = data["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val result = data.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(result))
        } catch (e: LicenseException) {
            rsp.status = HttpServletResponse.SC_PAYMENT_REQUIRED
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to e.message)))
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

    // ==================== API: ALM Config ====================

    fun doApiAlmMappings(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            val cfg = config()
            val data = mapOf(
                "success" to true,
                "data" to mapOf(
                    "almEnabled" to cfg.almEnabled,
                    "mappingsJson" to cfg.almMappingsJson
                )
            )
            val statusCode = data["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val result = data.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(result))
        } catch (e: LicenseException) {
            rsp.status = HttpServletResponse.SC_PAYMENT_REQUIRED
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to e.message)))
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

    @POST
    fun doSaveAlmMappings(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            val staplerJenkins = Jenkins.get()
            staplerJenkins.checkPermission(Jenkins.READ)
            val body = JSONObject.fromObject(req.reader.readText())
            val mappingsJson = body.optString("mappingsJson", "")

            val cfg = config()
            cfg.updateAlmMappings(mappingsJson)

            val data = mapOf("success" to true)
            val statusCode = data["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val result = data.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(result))
        } catch (e: LicenseException) {
            rsp.status = HttpServletResponse.SC_PAYMENT_REQUIRED
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to e.message)))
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
