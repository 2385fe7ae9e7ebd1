package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import hudson.util.Secret
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.BuildRepository
import java.util.logging.Level
import java.util.logging.Logger
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

class DashboardRootAction : RootAction {

  companion object {
    private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
    private val GSON = Gson()
  }

  override fun getIconFileName(): String {
    return "/plugin/buildbutler-local/images/icon.svg"
  }

  override fun getDisplayName(): String {
    return "Build Butler Local"
  }

  override fun getUrlName(): String {
    return "buildbutler-local"
  }

  // -- Exposed properties --

  val llmProvider: String get() = config().aiProvider
  val llmModel: String get() = config().aiModel
  val llmApiKey: String get() = Secret.toString(config().aiApiKey)

  /** Whether an LLM API key is configured. */
  val llmApiKeySet: Boolean get() = llmApiKey.isNotBlank()

  /**
   * Masked API key for display in the UI (e.g. "sk-a...xK9f").
   * Returns empty string if no key is set.
   */
  val llmApiKeyMasked: String
    get() {
      val key = llmApiKey
      if (key.length <= 8) return if (key.isNotBlank()) "****" else ""
      return "${key.take(4)}...${key.takeLast(4)}"
    }

  // -- JSON API --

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

      PostHogClient.capture("builds.viewed")
      if (jobName != null || status != null || from != null) {
        PostHogClient.capture("builds.filtered", mapOf(
          "has_job_filter" to (jobName != null),
          "has_status_filter" to (status != null),
          "has_date_filter" to (from != null),
        ))
      }
      val to = req.getParameter("to")
      val sortField = req.getParameter("sortField")
      val sortOrder = req.getParameter("sortOrder")
      val branch = req.getParameter("branch")

      val excludeIgnoringJobs = if (excludeSeed()) "seed.buildbutler" else null
      val (data, total) = BuildRepository.getBuilds(page, pageSize, jobName, status, from, to, sortField, sortOrder, excludeIgnoringJobs, branch)
      val result = mapOf(
        "success" to true,
        "data" to data,
        "pagination" to mapOf(
          "page" to page, "pageSize" to pageSize,
          "total" to total, "totalPages" to ((total + pageSize - 1L) / pageSize)
        )
      )

      @Suppress("UNCHECKED_CAST")
      val httpStatus = result["_statusCode"] as? Int
      if (httpStatus != null) rsp.status = httpStatus
      val clean = result.filterKeys { it != "_statusCode" }
      rsp.writer.write(GSON.toJson(clean))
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

      @Suppress("UNCHECKED_CAST")
      val httpStatus = result["_statusCode"] as? Int
      if (httpStatus != null) rsp.status = httpStatus
      val clean = result.filterKeys { it != "_statusCode" }
      rsp.writer.write(GSON.toJson(clean))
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
        val rates = DatabaseManager.transaction(DashboardRootActionDoApiBuildTestRatesDataClosure1x1(buildIds))
        mapOf("success" to true, "data" to rates)
      }

      @Suppress("UNCHECKED_CAST")
      val httpStatus = result["_statusCode"] as? Int
      if (httpStatus != null) rsp.status = httpStatus
      val clean = result.filterKeys { it != "_statusCode" }
      rsp.writer.write(GSON.toJson(clean))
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

  fun doApiBuild(req: StaplerRequest, rsp: StaplerResponse) {
    rsp.contentType = "application/json;charset=UTF-8"
    rsp.setHeader("Cache-Control", "no-cache, no-store")

    try {
      ensureDb()
      PostHogClient.capture("builds.detail_viewed")

      val id = req.getParameter("id")
      val result = when {
        id == null -> errorMap(400, "Missing 'id' parameter")
        else -> {
          val build = BuildRepository.getBuildById(id)
          if (build == null) {
            errorMap(404, "Build not found")
          } else {
            mapOf("success" to true, "data" to build)
          }
        }
      }

      @Suppress("UNCHECKED_CAST")
      val httpStatus = result["_statusCode"] as? Int
      if (httpStatus != null) rsp.status = httpStatus
      val clean = result.filterKeys { it != "_statusCode" }
      rsp.writer.write(GSON.toJson(clean))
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
