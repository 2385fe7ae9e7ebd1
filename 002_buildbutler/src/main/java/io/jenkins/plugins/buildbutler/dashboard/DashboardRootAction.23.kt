package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.AgentsTable
import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.FlakyTestsTable
import io.jenkins.plugins.buildbutler.license.LicenseManager

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger

import jenkins.model.Jenkins

import net.sf.json.JSONObject

import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.notLike
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST

class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER: Logger = Logger.getLogger(DashboardRootAction::class.java.name)

        private val GSON: Gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
    }

    class LicenseException(message: String) : RuntimeException(message)

    @POST
    fun doApiDashboardClone(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("reporting.dashboard_cloned")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()

            val body = JSONObject.fromObject(req.reader.readText())
            val sourceId = body.getString("id")

            val source: ResultRow? = DatabaseManager.transaction {
                io.jenkins.plugins.buildbutler.db.tables.DashboardsTable
                    .select { io.jenkins.plugins.buildbutler.db.tables.DashboardsTable.id eq sourceId }
                    .firstOrNull()
            }

            val result = if (source == null) {
                errorMap(404, "Source dashboard not found")
            } else {
                val newId = UUID.randomUUID().toString()
                val now = LocalDateTime.now()
                DatabaseManager.transaction {
                    io.jenkins.plugins.buildbutler.db.tables.DashboardsTable.insert {
                        it[id] = newId
                        it[name] = "${source[io.jenkins.plugins.buildbutler.db.tables.DashboardsTable.name]} (Copy)"
                        it[description] = source[io.jenkins.plugins.buildbutler.db.tables.DashboardsTable.description]
                        it[template] = source[io.jenkins.plugins.buildbutler.db.tables.DashboardsTable.template]
                        it[isTemplate] = source[io.jenkins.plugins.buildbutler.db.tables.DashboardsTable.isTemplate]
                        it[templateCategory] = source[io.jenkins.plugins.buildbutler.db.tables.DashboardsTable.templateCategory]
                        it[widgets] = source[io.jenkins.plugins.buildbutler.db.tables.DashboardsTable.widgets]
                        it[createdAt] = now
                        it[updatedAt] = now
                    }
                }
                mapOf("success" to true, "data" to mapOf("id" to newId))
            }
            // Error maps carry the HTTP status under "_statusCode"; it is not sent to the client
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val data = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(data))
        } catch (ble: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to ble.message)))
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

    fun doApiBuildsWithTests(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val fromStr = req.getParameter("from")
            val toStr = req.getParameter("to")
            val days = req.getParameter("days")?.toIntOrNull() ?: 30

            val fromDate = if (fromStr != null) LocalDate.parse(fromStr.take(10))
                           else LocalDate.now().minusDays(days.toLong())
            val toDate = if (toStr != null) LocalDate.parse(toStr.take(10))
                         else LocalDate.now()

            val seedFilterSql = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""

            val sql = """
                SELECT b.id, b.job_name, b.build_number, b.status, b.duration, b.started_at, b.branch,
                       COALESCE(SUM(t.total_count), 0)::int AS test_total,
                       COALESCE(SUM(t.pass_count), 0)::int AS test_pass,
                       COALESCE(SUM(t.fail_count), 0)::int AS test_fail
                FROM builds b
                LEFT JOIN test_suites t ON t.build_id = b.id
                WHERE b.started_at >= '$fromDate' AND b.started_at <= '${toDate.plusDays(1)}'
                  $seedFilterSql
                GROUP BY b.id, b.job_name, b.build_number, b.status, b.duration, b.started_at, b.branch
                ORDER BY b.started_at DESC
                LIMIT 500
            """.trimIndent()

            val result = DatabaseManager.transaction {
                exec(sql) { rs ->
                    val list = mutableListOf<Map<String, Any?>>()
                    while (rs.next()) {
                        list.add(mapOf(
                            "id" to rs.getString("id"),
                            "jobName" to (rs.getString("job_name") ?: ""),
                            "buildNumber" to rs.getInt("build_number"),
                            "status" to rs.getString("status"),
                            "duration" to rs.getLong("duration"),
                            "timestamp" to (rs.getTimestamp("started_at")?.time ?: 0L),
                            "branch" to (rs.getString("branch") ?: ""),
                            "testTotal" to rs.getInt("test_total"),
                            "testPass" to rs.getInt("test_pass"),
                            "testFail" to rs.getInt("test_fail")
                        ))
                    }
                    list
                } ?: emptyList<Map<String, Any?>>()
            }
            val data = mapOf("success" to true, "data" to result)
            val statusCode = data["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val dataClean = data.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(dataClean))
        } catch (ble: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to ble.message)))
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

    internal fun config(): BuildButlerLocalConfiguration = BuildButlerLocalConfiguration.get()

    private fun excludeSeed(): Boolean = !config().showSeedData

    internal fun buildSeedFilter(): Op<Boolean> =
        if (excludeSeed()) BuildsTable.jenkinsInstanceId neq "seed.buildbutler"
        else Op.TRUE

    private fun agentSeedFilter(): Op<Boolean> =
        if (excludeSeed()) (AgentsTable.jenkinsInstanceId neq "seed.buildbutler")
        else Op.TRUE

    // Seeded flaky test ids start with "s-"
    private fun flakySeedFilter(): Op<Boolean> =
        if (excludeSeed()) (FlakyTestsTable.id notLike "s-%")
        else Op.TRUE

    private fun ensureLicensed() {
        if (!LicenseManager.isValid()) {
            val msg = LicenseManager.getCachedState()?.message ?: "No license configured"
            throw LicenseException(msg)
        }
    }

    fun doApiLicenseStatus(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            val state = LicenseManager.getCachedState()
            val result = mapOf(
                "success" to true,
                "valid" to (state?.valid ?: false),
                "tier" to (state?.tier ?: "unknown"),
                "expiresAt" to state?.expiresAt,
                "licensedTo" to (state?.licensedTo ?: ""),
                "message" to (state?.message ?: "No license configured"),
                "checkedAt" to (state?.checkedAt ?: 0L)
            )
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val out = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(out))
        } catch (ble: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to ble.message)))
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
    fun doApiRefreshLicense(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            val config = config()
            val key = config.getLicenseKeyValue()
            if (key.isBlank()) {
                val result = mapOf(
                    "success" to true,
                    "valid" to false,
                    "message" to "No license configured"
                )
                val statusCode = result["_statusCode"] as? Int
                if (statusCode != null) rsp.status = statusCode
                val out = result.filterKeys { it != "_statusCode" }
                rsp.writer.write(GSON.toJson(out))
                return
            }
            val newState = LicenseManager.checkNow(key, config.analyticsId)
            val result = mapOf(
                "success" to true,
                "valid" to newState.valid,
                "tier" to newState.tier,
                "expiresAt" to newState.expiresAt,
                "licensedTo" to newState.licensedTo,
                "message" to newState.message,
                "checkedAt" to newState.checkedAt
            )
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val out = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(out))
        } catch (ble: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to ble.message)))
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

    private fun ensureDb() {
        ensureLicensed()
        if (!DatabaseManager.isInitialized()) {
            val dbUrl = config().getDatabaseUrlValue()
            if (dbUrl.isBlank()) {
                throw IllegalStateException("Database URL not configured. Go to Manage Jenkins > Build Butler Local to set up the database.")
            }
            DatabaseManager.initialize(dbUrl, config().getConnectionPoolSize())
        }
    }

}
