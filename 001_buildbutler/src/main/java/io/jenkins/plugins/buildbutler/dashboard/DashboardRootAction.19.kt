package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.GsonBuilder
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.AgentsTable
import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.FlakyTestsTable
import io.jenkins.plugins.buildbutler.storage.S3StorageClient
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import okhttp3.OkHttpClient
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.notLike
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST

// Root action serving the dashboard JSON API endpoints and their shared helpers.
class DashboardRootAction : RootAction {

    @POST
    fun doApiDashboardClone(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("reporting.dashboard_cloned")
            @Suppress("DEPRECATION")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val srcId = body.getString("id")

            val source = DatabaseManager.transaction(DashboardRootActionDoApiDashboardCloneSourceClosure1x1(srcId)) ?: run {
                rsp.status = 404
                rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to "Source dashboard not found")))
                return
            }

            val newId = UUID.randomUUID().toString()
            val now = LocalDateTime.now()
            DatabaseManager.transaction(DashboardRootActionDoApiDashboardCloneClosure1x1(newId, source, now))
            val result = mapOf("success" to true, "data" to mapOf("id" to newId))
            @Suppress("UNCHECKED_CAST")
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

    /** Returns builds with their test results joined, for a date range. */
    fun doApiBuildsWithTests(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val fromStr = req.getParameter("from")
            val toStr = req.getParameter("to")
            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            val from = fromStr?.let { LocalDate.parse(it) } ?: LocalDate.now().minusDays(days.toLong())
            val to = toStr?.let { LocalDate.parse(it) } ?: LocalDate.now()
            val seedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""

            // Raw SQL join of builds with their test suite totals
            val sql = """
                SELECT b.id, b.job_name, b.build_number, b.status, b.duration, b.started_at, b.branch,
                       COALESCE(SUM(t.total_count), 0)::int AS test_total,
                       COALESCE(SUM(t.pass_count), 0)::int AS test_pass,
                       COALESCE(SUM(t.fail_count), 0)::int AS test_fail
                FROM builds b
                LEFT JOIN test_suites t ON t.build_id = b.id
                WHERE b.started_at >= '${from}' AND b.started_at <= '${to.plusDays(1)}'
                  $seedFilter
                GROUP BY b.id, b.job_name, b.build_number, b.status, b.duration, b.started_at, b.branch
                ORDER BY b.started_at DESC
                LIMIT 500
            """.trimIndent()

            val data = DatabaseManager.transaction(DashboardRootActionDoApiBuildsWithTestsDataClosure1x1(sql))

            val result = mapOf("success" to true, "data" to data)
            @Suppress("UNCHECKED_CAST")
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

    internal fun config(): BuildButlerLocalConfiguration = BuildButlerLocalConfiguration.get()

    private fun excludeSeed(): Boolean = !config().showSeedData

    internal fun buildSeedFilter(): Op<Boolean> {
        if (!excludeSeed()) return Op.TRUE
        return BuildsTable.jenkinsInstanceId neq "seed.buildbutler"
    }

    private fun agentSeedFilter(): Op<Boolean> {
        if (!excludeSeed()) return Op.TRUE
        return AgentsTable.jenkinsInstanceId neq "seed.buildbutler"
    }

    private fun flakySeedFilter(): Op<Boolean> {
        if (!excludeSeed()) return Op.TRUE
        return FlakyTestsTable.id notLike "s-%"
    }

    private fun ensureDb() {
        if (!DatabaseManager.isInitialized()) {
            val dbUrl = config().getDatabaseUrlValue()
            if (dbUrl.isBlank()) {
                throw IllegalStateException(
                    "Database URL not configured. Go to Manage Jenkins > Build Butler Local to set up the database."
                )
            }
            DatabaseManager.initialize(dbUrl, config().getConnectionPoolSize())
        }
    }

    private fun getS3Client(): S3StorageClient? {
        val cfg = config()
        if (cfg.getS3BucketName().isBlank() || cfg.getS3AccessKeyIdValue().isBlank()) {
            return null
        }
        return S3StorageClient(
            endpointUrl = cfg.getS3EndpointUrl(),
            bucketName = cfg.getS3BucketName(),
            accessKeyId = cfg.getS3AccessKeyIdValue(),
            secretAccessKey = cfg.getS3SecretAccessKeyValue(),
            region = cfg.getS3Region(),
            pathPrefix = cfg.getS3PathPrefix(),
            usePathStyle = cfg.getS3UsePathStyle()
        )
    }

    private fun withJsonResponse(rsp: StaplerResponse, block: () -> Map<String, Any?>) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            val result = block()
            @Suppress("UNCHECKED_CAST")
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
            // Remove internal marker before serializing
            val output = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(output))
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503
            rsp.writer.write(GSON.toJson(mapOf(
                "success" to false,
                "error" to (e.message ?: "Service unavailable")
            )))
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = 500
            rsp.writer.write(GSON.toJson(mapOf(
                "success" to false,
                "error" to (e.message ?: "Internal server error")
            )))
        }
    }

    private fun errorMap(statusCode: Int, message: String): Map<String, Any?> =
        mapOf("success" to false, "error" to message, "_statusCode" to statusCode)

    internal fun percentile(sorted: List<Int>, p: Int): Int {
        if (sorted.isEmpty()) return 0
        val index = (p / 100.0 * (sorted.size - 1)).toInt().coerceIn(0, sorted.size - 1)
        return sorted[index]
    }

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = GsonBuilder().serializeNulls().create()
        private val HTTP_CLIENT = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
