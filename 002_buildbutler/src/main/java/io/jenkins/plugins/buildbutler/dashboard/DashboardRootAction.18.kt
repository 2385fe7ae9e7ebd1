package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.BuildRepository
import java.util.logging.Level
import java.util.logging.Logger
import jenkins.model.Jenkins
import net.sf.json.JSONArray
import net.sf.json.JSONObject
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST

open class DashboardRootAction : RootAction {

  companion object {
    private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
    private val GSON: Gson =
        GsonBuilder()
            .serializeNulls()
            .registerTypeAdapter(JSONObject::class.java, JSONObjectTypeAdapter())
            .registerTypeAdapter(JSONArray::class.java, JSONArrayTypeAdapter())
            .create()
  }

  // ── Custom Exceptions ─────────────────────────────────────────────
  class LicenseException(message: String) : RuntimeException(message)

  fun doApiAdoWorkitemDetails(req: StaplerRequest, rsp: StaplerResponse) {
    rsp.contentType = "application/json;charset=UTF-8"
    rsp.setHeader("Cache-Control", "no-cache, no-store")
    try {
      ensureDb()
      val result =
          req.getParameter("id")?.let { id ->
            if (!id.matches(Regex("\\d+"))) {
              errorMap(400, "Invalid id format")
            } else {
              val limit = (req.getParameter("limit")?.toIntOrNull() ?: 5).coerceIn(1, 20)
              val excl = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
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
                  ${excl}
                GROUP BY b.id, b.job_name, b.build_number, b.status, b.started_at
                ORDER BY b.started_at DESC
                LIMIT $limit
            """.trimIndent()
              mapOf("success" to true, "data" to DatabaseManager.transaction(DashboardRootActionDoApiAdoWorkitemDetailsDataClosure1x1(sql, id)))
            }
          } ?: errorMap(400, "Missing 'id'")
      val st = result["_statusCode"] as? Int
      if (st != null) rsp.status = st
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
  fun doApiBuildArchive(req: StaplerRequest, rsp: StaplerResponse) {
    rsp.contentType = "application/json;charset=UTF-8"
    rsp.setHeader("Cache-Control", "no-cache, no-store")
    try {
      PostHogClient.capture("builds.archived")
      Jenkins.get().checkPermission(Jenkins.ADMINISTER)
      ensureDb()
      val body = JSONObject.fromObject(req.reader.readText())
      val id = body.getString("id")
      val archived = body.optBoolean("archived", true)
      BuildRepository.archiveBuild(id, archived)
      val result = mapOf("success" to true)
      val st = result["_statusCode"] as? Int
      if (st != null) rsp.status = st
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
  fun doSaveLlmSettings(req: StaplerRequest, rsp: StaplerResponse) {
    rsp.contentType = "application/json;charset=UTF-8"
    rsp.setHeader("Cache-Control", "no-cache, no-store")
    try {
      PostHogClient.capture("settings.llm_saved")
      Jenkins.get().checkPermission(Jenkins.ADMINISTER)
      val body = JSONObject.fromObject(req.reader.readText())
      val provider = body.optString("provider", "")
      val model = body.optString("model", "")
      val apiKey = body.optString("apiKey", "")
      config().updateAiSettings(provider, model, if (apiKey.isBlank()) null else apiKey)
      val result = mapOf("success" to true)
      val st = result["_statusCode"] as? Int; if (st != null) rsp.status = st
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
  fun doResetLlmSettings(req: StaplerRequest, rsp: StaplerResponse) {
    rsp.contentType = "application/json;charset=UTF-8"
    rsp.setHeader("Cache-Control", "no-cache, no-store")
    try {
      PostHogClient.capture("settings.llm_reset")
      Jenkins.get().checkPermission(Jenkins.ADMINISTER)
      config().resetAiSettings()
      val result = mapOf("success" to true)
      val st = result["_statusCode"] as? Int; if (st != null) rsp.status = st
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

}
