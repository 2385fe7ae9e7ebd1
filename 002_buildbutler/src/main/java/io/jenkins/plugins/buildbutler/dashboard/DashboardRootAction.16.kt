package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import java.util.logging.Level
import java.util.logging.Logger
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON: Gson = GsonBuilder().serializeNulls().create()
    }

    class LicenseException(message: String) : RuntimeException(message)

    // ═════════════════════════════════════════════════════════════════════════
    //  JIRA Analysis & Details
    // ═════════════════════════════════════════════════════════════════════════

    fun doApiJiraAnalysis(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            val excludeSeed = excludeSeed()
            val seedFilter  = if (excludeSeed) "AND ttn.build_id NOT IN (SELECT id FROM builds WHERE jenkins_instance_id = 'seed.buildbutler')" else ""

            // Extracts JIRA tags written in the notes as [KEY-123]
            val sql = """
                SELECT
                    jira_key,
                    COUNT(DISTINCT class_name || '::' || test_name) AS failing_test_count,
                    COUNT(DISTINCT build_id) AS affected_build_count
                FROM (
                    SELECT
                        (regexp_matches(ttn.notes, '\[([A-Za-z][A-Za-z0-9]+-\d+)\]', 'g'))[1] AS jira_key,
                        ttn.class_name,
                        ttn.test_name,
                        ttn.build_id
                    FROM test_triage_notes ttn
                    INNER JOIN test_cases tc
                        ON tc.build_id   = ttn.build_id
                       AND tc.class_name = ttn.class_name
                       AND tc.test_name  = ttn.test_name
                    WHERE tc.status IN ('FAILED', 'ERROR')
                      AND ttn.notes ~ '\[[A-Za-z][A-Za-z0-9]+-\d+\]'
                      $seedFilter
                ) sub
                WHERE jira_key IS NOT NULL
                GROUP BY jira_key
                ORDER BY failing_test_count DESC
            """.trimIndent()

            val data = DatabaseManager.transaction(DashboardRootActionDoApiJiraAnalysisDataClosure1x1(sql))
            rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to data)))
        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf(
                "success"         to false,
                "licenseRequired" to true,
                "error"           to e.message
            )))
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

    fun doApiJiraTicketDetails(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            val key = req.getParameter("key")

            val result: Map<String, Any?> = if (key == null) {
                errorMap(400, "Missing 'key'")
            } else if (!key.matches(Regex("^[A-Za-z][A-Za-z0-9]+-\\d+$"))) {
                errorMap(400, "Invalid key format")
            } else {
                val limit = (req.getParameter("limit")?.toIntOrNull() ?: 5).coerceIn(1, 20)

                val excludeSeed = excludeSeed()
                val seedFilter  = if (excludeSeed) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""

                val sql = """
                SELECT
                    b.id           AS build_id,
                    b.job_name,
                    b.build_number,
                    b.status,
                    b.started_at,
                    STRING_AGG(DISTINCT ttn.class_name || '::' || ttn.test_name, '|') AS failing_tests
                FROM test_triage_notes ttn
                INNER JOIN builds b ON b.id = ttn.build_id
                INNER JOIN test_cases tc
                    ON tc.build_id   = ttn.build_id
                   AND tc.class_name = ttn.class_name
                   AND tc.test_name  = ttn.test_name
                WHERE ttn.notes ILIKE ?
                  AND tc.status IN ('FAILED', 'ERROR')
                  $seedFilter
                GROUP BY b.id, b.job_name, b.build_number, b.status, b.started_at
                ORDER BY b.started_at DESC
                LIMIT $limit
            """.trimIndent()

                val data = DatabaseManager.transaction(DashboardRootActionDoApiJiraTicketDetailsDataClosure1x1(sql, key))
                mapOf("success" to true, "data" to data)
            }

            // The status code travels inside the map and is not part of the JSON body
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(result.filterKeys { it != "_statusCode" }))
        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf(
                "success"         to false,
                "licenseRequired" to true,
                "error"           to e.message
            )))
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

    // ═════════════════════════════════════════════════════════════════════════
    //  ADO Settings
    // ═════════════════════════════════════════════════════════════════════════

    fun doApiAdoSettings(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            val cfg = config()
            rsp.writer.write(GSON.toJson(mapOf(
                "success" to true,
                "data"    to mapOf(
                    "adoOrgUrl"   to cfg.adoOrgUrl.ifBlank { null },
                    "adoProject"  to cfg.adoProject.ifBlank { null },
                    "hasApiToken" to !cfg.getAdoApiTokenValue().isBlank()
                )
            )))
        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf(
                "success"         to false,
                "licenseRequired" to true,
                "error"           to e.message
            )))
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
