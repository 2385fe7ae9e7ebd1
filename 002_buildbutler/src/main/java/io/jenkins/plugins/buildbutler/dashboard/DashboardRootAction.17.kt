package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import java.util.logging.Level
import java.util.logging.Logger

open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
        private val HTTP_CLIENT = OkHttpClient()
    }

    /** Signals that a feature needs a license; API handlers answer it with HTTP 402. */
    class LicenseException(message: String) : RuntimeException(message)

    /** Bulk-fetches live ADO work item statuses for a set of ADO IDs. */
    fun doApiAdoStatuses(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            val cfg = config()
            val orgUrl = cfg.adoOrgUrl.trimEnd('/')
            val project = cfg.adoProject.trimEnd('/')
            val token = cfg.getAdoApiTokenValue()
            if (orgUrl.isBlank() || token.isBlank()) {
                rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to emptyMap<String, Any>())))
                return
            }
            val idsParam = req.getParameter("ids")
            if (idsParam.isNullOrBlank()) {
                rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to emptyMap<String, Any>())))
                return
            }
            val ids = idsParam.split(",").map { it.trim() }.filter { it.matches(Regex("\\d+")) }
            if (ids.isEmpty()) {
                rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to emptyMap<String, Any>())))
                return
            }
            val credentials = Credentials.basic("", token)
            val projectSegment = if (project.isNotBlank()) "/${project}" else ""
            val url = "${orgUrl}${projectSegment}/_apis/wit/workitems?ids=${ids.joinToString(",")}&fields=System.Id,System.Title,System.State,System.WorkItemType&api-version=7.1"
            val request = Request.Builder()
                .url(url)
                .header("Authorization", credentials)
                .header("Accept", "application/json")
                .build()
            val data = try {
                HTTP_CLIENT.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        LOGGER.log(Level.WARNING, "ADO API returned HTTP ${response.code}")
                        return@use emptyMap<String, Any>()
                    }
                    val body = response.body?.string() ?: "{}"
                    val json = GSON.fromJson(body, Map::class.java)!!
                    @Suppress("UNCHECKED_CAST")
                    val items = json["value"] as? List<Map<String, Any?>> ?: emptyList()
                    items.mapNotNull { item ->
                        val id = (item["id"] as? Double)?.toInt()?.toString() ?: return@mapNotNull null
                        val fields = item["fields"] as? Map<*, *> ?: return@mapNotNull null
                        id to mapOf<String, Any?>("id" to id, "title" to (fields["System.Title"] as? String ?: ""), "state" to (fields["System.State"] as? String ?: ""), "type" to (fields["System.WorkItemType"] as? String ?: ""), "url" to (item["url"] as? String ?: "${orgUrl}${projectSegment}/_workitems/edit/$id"))
                    }.toMap()
                }
            } catch (e: Exception) {
                LOGGER.log(Level.WARNING, "ADO status fetch failed", e)
                emptyMap<String, Any>()
            }
            rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to data)))
        } catch (e: DashboardRootAction.LicenseException) {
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
     * Returns aggregated test failure analysis grouped by ADO work item.
     * "Which ADO items have the most failing tests across the app?"
     *
     * Scans test_triage_notes for any note containing an ADO ID pattern (#\d+)
     * and joins to current FAILED/ERROR test_cases to count affected tests and builds.
     */
    fun doApiAdoAnalysis(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val seedFilterCond = if (excludeSeed())
                "AND ttn.build_id NOT IN (SELECT id FROM builds WHERE jenkins_instance_id = 'seed.buildbutler')" else ""
            val sql = """
                SELECT
                    ado_id,
                    COUNT(DISTINCT class_name || '::' || test_name) AS failing_test_count,
                    COUNT(DISTINCT build_id) AS affected_build_count
                FROM (
                    SELECT
                        (regexp_matches(ttn.notes, '#(\d+)', 'g'))[1] AS ado_id,
                        ttn.class_name,
                        ttn.test_name,
                        ttn.build_id
                    FROM test_triage_notes ttn
                    INNER JOIN test_cases tc
                        ON tc.build_id   = ttn.build_id
                       AND tc.class_name = ttn.class_name
                       AND tc.test_name  = ttn.test_name
                    WHERE tc.status IN ('FAILED', 'ERROR')
                      AND ttn.notes ~ '#\d+'
                      $seedFilterCond
                ) sub
                WHERE ado_id IS NOT NULL
                GROUP BY ado_id
                ORDER BY failing_test_count DESC
            """.trimIndent()
            val data = DatabaseManager.transaction(DashboardRootActionDoApiAdoAnalysisDataClosure1x1(sql))
            rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to data)))
        } catch (e: DashboardRootAction.LicenseException) {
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
