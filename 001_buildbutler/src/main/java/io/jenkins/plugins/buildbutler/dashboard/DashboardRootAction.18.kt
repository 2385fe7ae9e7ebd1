package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.DashboardsTable
import jenkins.model.Jenkins
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST
import java.time.LocalDateTime
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger

// REST handlers for listing, reading, creating, updating and deleting dashboards.
open class DashboardRootAction : RootAction {
    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
    }

    // --- Write a handler result as JSON; an optional "_statusCode" entry sets the HTTP status and is not sent ---
    private fun writeJsonResult(
        result: Map<String, Any?>,
        rsp: StaplerResponse
    ) {
        val statusCode = result["_statusCode"] as? Int
        if (statusCode != null) rsp.status = statusCode
        val output = result.filterKeys { it != "_statusCode" }
        rsp.writer.write(GSON.toJson(output))
    }

    // --- List all dashboards ---
    fun doApiDashboards(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("reporting.dashboards_viewed")
            val data =
                DatabaseManager.transaction {
                    DashboardsTable.selectAll()
                        .orderBy(DashboardsTable.updatedAt, SortOrder.DESC)
                        .map {
                            mapOf(
                                "id" to it[DashboardsTable.id],
                                "name" to it[DashboardsTable.name],
                                "description" to it[DashboardsTable.description],
                                "panelCount" to (it[DashboardsTable.panels] as String).count { c -> c == '{' },
                                "createdAt" to it[DashboardsTable.createdAt].toString(),
                                "updatedAt" to it[DashboardsTable.updatedAt].toString()
                            )
                        }
                }
            writeJsonResult(mapOf("success" to true, "data" to data), rsp)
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

    // --- Get one dashboard by its "id" parameter ---
    fun doApiDashboard(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val id = req.getParameter("id") ?: return writeJsonResult(errorMap(400, "Missing id parameter"), rsp)
            val row =
                DatabaseManager.transaction {
                    DashboardsTable.selectAll().where { DashboardsTable.id eq id }.firstOrNull()
                } ?: return writeJsonResult(errorMap(404, "Dashboard not found"), rsp)

            val panelsJson = row[DashboardsTable.panels]
            val panels =
                try {
                    Gson().fromJson<List<Map<String, Any?>>>(
                        panelsJson,
                        object : TypeToken<List<Map<String, Any?>>>() {}.type
                    )
                } catch (_: Exception) {
                    emptyList<Map<String, Any?>>()
                }

            writeJsonResult(
                mapOf(
                    "success" to true,
                    "data" to
                        mapOf(
                            "id" to row[DashboardsTable.id],
                            "name" to row[DashboardsTable.name],
                            "description" to row[DashboardsTable.description],
                            "panels" to panels,
                            "createdAt" to row[DashboardsTable.createdAt].toString(),
                            "updatedAt" to row[DashboardsTable.updatedAt].toString()
                        )
                ),
                rsp
            )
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

    // --- Create a dashboard (administrators only) ---
    @POST
    fun doApiDashboardCreate(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("reporting.dashboard_created")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = net.sf.json.JSONObject.fromObject(req.reader.readText())
            val id = UUID.randomUUID().toString()
            val now = LocalDateTime.now()
            val panelsStr = body.optString("panels", "[]")

            DatabaseManager.transaction {
                DashboardsTable.insert {
                    it[this.id] = id
                    it[name] = body.getString("name")
                    it[description] = body.optString("description", "")
                    it[panels] = panelsStr
                    it[createdAt] = now
                    it[updatedAt] = now
                }
            }
            writeJsonResult(mapOf("success" to true, "data" to mapOf("id" to id)), rsp)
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

    // --- Update a dashboard (administrators only) ---
    @POST
    fun doApiDashboardUpdate(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("reporting.dashboard_updated")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = net.sf.json.JSONObject.fromObject(req.reader.readText())
            val id = body.getString("id")

            val updated =
                DatabaseManager.transaction {
                    DashboardsTable.update({ DashboardsTable.id eq id }) {
                        it[name] = body.getString("name")
                        it[description] = body.optString("description", "")
                        it[panels] = body.optString("panels", "[]")
                        it[updatedAt] = LocalDateTime.now()
                    }
                }
            if (updated == 0) return writeJsonResult(errorMap(404, "Dashboard not found"), rsp)
            writeJsonResult(mapOf("success" to true), rsp)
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

    // --- Delete a dashboard (administrators only) ---
    @POST
    fun doApiDashboardDelete(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("reporting.dashboard_deleted")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = net.sf.json.JSONObject.fromObject(req.reader.readText())
            val id = body.getString("id")

            val deleted = DatabaseManager.transaction { DashboardsTable.deleteWhere { DashboardsTable.id eq id } }
            if (deleted == 0) return writeJsonResult(errorMap(404, "Dashboard not found"), rsp)
            writeJsonResult(mapOf("success" to true), rsp)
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
