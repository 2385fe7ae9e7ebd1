package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.DashboardsTable
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST
import java.time.LocalDateTime
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger

// This file shows one part of the dashboard root action: the JSON endpoints that
// list, view, create, update and delete dashboards, with shared error handling.
// Members used here but declared elsewhere in the class:
//   private fun ensureDb()
//   private fun errorMap(statusCode: Int, message: String): Map<String, Any?>
class DashboardRootAction : RootAction {

    class LicenseException(message: String) : RuntimeException(message)

    fun doApiDashboards(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("reporting.dashboards_viewed")
            val dashboards = DatabaseManager.transaction(DashboardRootActionDoApiDashboardsDataClosure1x1)
            rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to dashboards)))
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

    fun doApiDashboard(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val result = req.getParameter("id")?.let { id ->
                val dashboard = DatabaseManager.transaction(DashboardRootActionDoApiDashboardRowClosure1x1(id))
                    ?: return@let errorMap(404, "Dashboard not found")

                val panels = try {
                    Gson().fromJson<List<Any>>(
                        dashboard[DashboardsTable.panels],
                        DashboardRootActionDoApiDashboardPanelsTypeClosure1x1().type
                    )
                } catch (e: Exception) { emptyList<Any>() }

                mapOf("success" to true, "data" to mapOf(
                    "id" to dashboard[DashboardsTable.id],
                    "name" to dashboard[DashboardsTable.name],
                    "description" to dashboard[DashboardsTable.description],
                    "panels" to panels,
                    "createdAt" to dashboard[DashboardsTable.createdAt].toString(),
                    "updatedAt" to dashboard[DashboardsTable.updatedAt].toString(),
                ))
            } ?: errorMap(400, "Missing id parameter")
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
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
    fun doApiDashboardCreate(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("reporting.dashboard_created")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val id = UUID.randomUUID().toString()
            val now = LocalDateTime.now()
            val panelsStr = body.optString("panels", "[]")
            DatabaseManager.transaction(DashboardRootActionDoApiDashboardCreateClosure1x1(id, body, panelsStr, now))
            rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to mapOf("id" to id))))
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
    fun doApiDashboardUpdate(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("reporting.dashboard_updated")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val id = body.getString("id")
            val updated = DatabaseManager.transaction(DashboardRootActionDoApiDashboardUpdateUpdatedClosure1x1(id, body))
            val result = if (updated == 0) errorMap(404, "Dashboard not found") else mapOf("success" to true)
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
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
    fun doApiDashboardDelete(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("reporting.dashboard_deleted")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val id = body.getString("id")
            val deleted = DatabaseManager.transaction(DashboardRootActionDoApiDashboardDeleteDeletedClosure1x1(id))
            val result = if (deleted == 0) errorMap(404, "Dashboard not found") else mapOf("success" to true)
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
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

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
    }
}
