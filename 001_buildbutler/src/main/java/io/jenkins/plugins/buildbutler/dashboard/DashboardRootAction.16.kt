package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.repositories.BuildRepository
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST

open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)

        private val GSON: Gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()

        private val HTTP_CLIENT = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    // ─── API: Fetch JIRA Statuses ──────────────────────────────────────

    fun doApiJiraStatuses(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("jira.statuses_fetched")
            val cfg = config()
            val baseUrl = cfg.jiraBaseUrl.trimEnd('/')
            val email = cfg.jiraEmail
            val apiToken = cfg.getJiraApiTokenValue()

            val result: Map<String, Any> = if (baseUrl.isBlank() || email.isBlank() || apiToken.isBlank()) {
                mapOf("success" to true, "data" to emptyMap<String, String>())
            } else {
                val keysParam = req.getParameter("keys")
                val keys = if (!keysParam.isNullOrBlank()) {
                    keysParam.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                } else {
                    try {
                        val body = JSONObject.fromObject(req.reader.readText())
                        val arr = body.getJSONArray("keys")
                        (0 until arr.size()).map { arr.getString(it) }
                    } catch (e: Exception) {
                        emptyList()
                    }
                }

                if (keys.isEmpty()) {
                    mapOf("success" to true, "data" to emptyMap<String, String>())
                } else {
                    val jql = "key in (" + keys.joinToString(", ", transform = DashboardRootActionDoApiJiraStatusesJqlClosure1x1) + ")"
                    val url = "$baseUrl/rest/api/3/search/jql"
                    val credential = Credentials.basic(email, apiToken)

                    val bodyJson = GSON.toJson(mapOf(
                        "jql" to jql,
                        "fields" to listOf("status"),
                        "maxResults" to keys.size
                    ))

                    val request = Request.Builder()
                        .url(url)
                        .header("Authorization", credential)
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .post(bodyJson.toRequestBody("application/json".toMediaType()))
                        .build()

                    try {
                        HTTP_CLIENT.newCall(request).execute().use { response ->
                            if (!response.isSuccessful) {
                                LOGGER.log(Level.WARNING, "JIRA API returned HTTP ${response.code}")
                                mapOf("success" to true, "data" to emptyMap<String, String>())
                            } else {
                                val responseBody = response.body?.string() ?: "{}"
                                @Suppress("UNCHECKED_CAST")
                                val jiraResult = GSON.fromJson(responseBody, Map::class.java) as Map<String, Any?>
                                @Suppress("UNCHECKED_CAST")
                                val issues = jiraResult["issues"] as? List<Map<*, *>> ?: emptyList()

                                val statuses = mutableMapOf<String, String>()
                                for (issue in issues) {
                                    val issueKey = issue["key"] as? String ?: continue
                                    val fields = issue["fields"] as? Map<*, *> ?: continue
                                    val statusObj = fields["status"] as? Map<*, *> ?: continue
                                    val statusName = statusObj["name"] as? String ?: continue
                                    statuses[issueKey.uppercase()] = statusName
                                }
                                mapOf("success" to true, "data" to statuses)
                            }
                        }
                    } catch (e: Exception) {
                        LOGGER.log(Level.WARNING, "JIRA status fetch failed", e)
                        mapOf("success" to true, "data" to emptyMap<String, String>())
                    }
                }
            }
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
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

    // ─── API: Archive Build ────────────────────────────────────────────

    @POST
    fun doApiBuildArchive(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("builds.archived")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()

            val body = JSONObject.fromObject(req.reader.readText())
            val buildId = body.getString("id")
            val archived = body.optBoolean("archived", true)
            BuildRepository.archiveBuild(buildId, archived)
            val result: Map<String, Any> = mapOf("success" to true)
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val output = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(output))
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

    // ─── API: Save LLM Settings ───────────────────────────────────────

    @POST
    fun doSaveLlmSettings(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("settings.llm_saved")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            val json = JSONObject.fromObject(req.reader.readText())
            val provider = json.optString("provider", "")
            val model = json.optString("model", "")
            val apiKey = json.optString("apiKey", "")
            // A blank key leaves the stored key unchanged
            config().updateAiSettings(provider, model, apiKey.ifBlank { null })
            val result: Map<String, Any> = mapOf("success" to true)
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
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
}
