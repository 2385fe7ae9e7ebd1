package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import net.sf.json.JSONObject
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import java.util.logging.Level
import java.util.logging.Logger

open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)

        private val GSON = Gson()

        private val HTTP_CLIENT: OkHttpClient = OkHttpClient()

    }

    class LicenseException(message: String) : RuntimeException(message)


    // -----------------------------------------------------------------------
    // Settings API
    // -----------------------------------------------------------------------

    fun doApiJiraSettings(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("jira.settings_viewed")
            val cfg = config()
            val baseUrl  = cfg.jiraBaseUrl
            rsp.writer.write(GSON.toJson(mapOf(
                "success" to true,
                "data" to mapOf(
                    "jiraBaseUrl" to baseUrl.takeIf { it.isNotBlank() },
                    "jiraEmail"   to cfg.jiraEmail.takeIf { it.isNotBlank() },
                    "hasApiToken" to cfg.getJiraApiTokenValue().isNotBlank()
                )
            )))
        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true,
                "error" to e.message)))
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

    // -----------------------------------------------------------------------
    // Statuses API  (bulk fetch from JIRA)
    // -----------------------------------------------------------------------

    fun doApiJiraStatuses(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("jira.statuses_fetched")
            val cfg = config()
            val baseUrl  = cfg.jiraBaseUrl.trimEnd('/')
            val email    = cfg.jiraEmail
            val apiToken = cfg.getJiraApiTokenValue()

            if (baseUrl.isBlank() || email.isBlank() || apiToken.isBlank()) {
                rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to emptyMap<String, String>())))
                return
            }

            // Keys can come via GET ?keys=PROJ-1,PROJ-2 or POST body {"keys":[...]}
            val keysParam = req.getParameter("keys")
            val keys: List<String> = when {
                !keysParam.isNullOrBlank() -> keysParam.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                else -> {
                    try {
                        val body = JSONObject.fromObject(req.reader.readText())
                        val arr  = body.getJSONArray("keys")
                        (0 until arr.size()).map { arr.getString(it) }
                    } catch (_: Exception) { emptyList() }
                }
            }

            if (keys.isEmpty()) {
                rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to emptyMap<String, String>())))
                return
            }

            // JQL IN clause
            val jql = "key in (${keys.joinToString(", ", transform = DashboardRootActionDoApiJiraStatusesJqlClosure1x1)})"

            val url        = "$baseUrl/rest/api/3/search/jql"
            val credential = Credentials.basic(email, apiToken)

            val bodyJson = GSON.toJson(mapOf("jql" to jql, "fields" to listOf("status"), "maxResults" to keys.size))
            val httpRequest = Request.Builder()
                .url(url)
                .header("Authorization", credential)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .post(bodyJson.toRequestBody("application/json".toMediaType()))
                .build()

            val statuses: Map<String, String> = try {
                HTTP_CLIENT.newCall(httpRequest).execute().use { response ->
                    if (!response.isSuccessful) {
                        LOGGER.log(Level.WARNING, "JIRA API returned HTTP ${response.code}")
                        emptyMap()
                    } else {
                        val responseBody = response.body?.string() ?: "{}"
                        @Suppress("UNCHECKED_CAST")
                        val json   = GSON.fromJson(responseBody, Map::class.java) as Map<String, Any>
                        val issues = json["issues"] as? List<Map<String, Any>> ?: emptyList<Map<String, Any>>()
                        buildMap {
                            for (issue in issues) {
                                val key    = issue["key"] as? String ?: continue
                                val fields = issue["fields"] as? Map<String, Any> ?: continue
                                val status = fields["status"] as? Map<String, Any> ?: continue
                                val name   = status["name"] as? String ?: continue
                                put(key.uppercase(), name)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                LOGGER.log(Level.WARNING, "JIRA status fetch failed", e)
                emptyMap()
            }

            rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to statuses)))
        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true,
                "error" to e.message)))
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
