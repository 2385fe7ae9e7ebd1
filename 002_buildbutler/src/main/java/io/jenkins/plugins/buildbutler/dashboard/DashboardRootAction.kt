package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import hudson.model.RootAction
import hudson.util.Secret
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.BuildRepository
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

class DashboardRootAction : RootAction {
    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON: Gson = GsonBuilder().serializeNulls().create()
        private val HTTP_CLIENT: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
    }

    class LicenseException(message: String) : RuntimeException(message)

    override fun getIconFileName(): String = "/plugin/buildbutler-local/images/icon.svg"
    override fun getDisplayName(): String = "Build Butler Local"
    override fun getUrlName(): String = "buildbutler-local"

    // ===== Config flags for template =====

    fun getTestrailEnabled(): Boolean = config().testrailEnabled
    fun getJiraEnabled(): Boolean = config().jiraEnabled
    fun getAdoEnabled(): Boolean = config().adoEnabled
    fun getAlmEnabled(): Boolean = config().almEnabled && config().almProjectJsonEnabled

    // ===== LLM config accessors =====

    fun getLlmProvider(): String = config().aiProvider
    fun getLlmModel(): String = config().aiModel
    fun getLlmApiKey(): String = Secret.toString(config().aiApiKey)

    fun getLlmApiKeySet(): Boolean = getLlmApiKey().isNotBlank()

    fun getLlmApiKeyMasked(): String {
        val key = getLlmApiKey()
        if (key.length <= 8) return if (key.isNotBlank()) "****" else ""
        return key.take(4) + "..." + key.takeLast(4)
    }

    // ===== JSON API =====

    fun doApiBuilds(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val page = req.getParameter("page")?.toIntOrNull() ?: 1
            val pageSize = (req.getParameter("pageSize")?.toIntOrNull() ?: 20).coerceIn(1, 200)
            val jobName = req.getParameter("jobName")
            val status = req.getParameter("status")
            val from = req.getParameter("from")
            val to = req.getParameter("to")
            val sortField = req.getParameter("sortField")
            val sortOrder = req.getParameter("sortOrder")
            val branch = req.getParameter("branch")
            PostHogClient.capture("builds.viewed")
            if (jobName != null || status != null || from != null) PostHogClient.capture("builds.filtered", mapOf("has_job_filter" to (jobName != null), "has_status_filter" to (status != null), "has_date_filter" to (from != null)))

            val (data, total) = BuildRepository.getBuilds(page, pageSize, jobName, status, from, to, sortField, sortOrder, if (excludeSeed()) "seed.buildbutler" else null, branch)
            val result = mapOf(
                    "success" to true,
                    "data" to data,
                    "pagination" to mapOf(
                            "page" to page,
                            "pageSize" to pageSize,
                            "total" to total,
                            "totalPages" to (total + pageSize - 1) / pageSize
                    )
            )
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val clean = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(clean))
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

    fun doApiBuildJobHistory(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val jobsParam = req.getParameter("jobs") ?: ""
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 10).coerceIn(1, 20)
            val jobNames = jobsParam.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val result = if (jobNames.isEmpty()) {
                mapOf("success" to true, "data" to emptyMap<String, Any>())
            } else {
                val data = BuildRepository.getBuildJobHistory(jobNames, limit)
                mapOf("success" to true, "data" to data)
            }
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val clean = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(clean))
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

    fun doApiBuildTestRates(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val buildIdsParam = req.getParameter("buildIds") ?: ""
            val buildIds = buildIdsParam.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val result = if (buildIds.isEmpty()) {
                mapOf("success" to true, "data" to emptyMap<String, Any>())
            } else {
                val data = DatabaseManager.transaction(DashboardRootActionDoApiBuildTestRatesDataClosure1x1(buildIds))
                mapOf("success" to true, "data" to data)
            }
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val clean = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(clean))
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
