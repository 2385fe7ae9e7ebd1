package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.TestRepository
import org.jetbrains.annotations.NotNull
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import java.util.logging.Level
import java.util.logging.Logger
import javax.servlet.http.HttpServletResponse

/**
 * Jenkins root action for the BuildButler dashboard; the do* methods are
 * Stapler-routed JSON API endpoints.
 */
@Suppress("unused")
open class DashboardRootAction : RootAction {

	override fun getIconFileName() = "/plugin/build-butler/images/buildbutler-icon-16x16.png"

	override fun getDisplayName() = "BuildButler"

	override fun getUrlName() = "buildbutler"

	/**
	 * JSON API: history of the tests matching a pattern.
	 * Params: pattern (required), limit (default 100, max 500)
	 */
	fun doApiTestHistory(@NotNull req: StaplerRequest, @NotNull rsp: StaplerResponse) {
		rsp.contentType = "application/json;charset=UTF-8"
		rsp.setHeader("Cache-Control", "no-cache, no-store")
		try {
			ensureDb()
			PostHogClient.capture("tests.history_searched", mapOf("has_pattern" to (req.getParameter("pattern") != null)))
			val response = req.getParameter("pattern")?.let { testName ->
				val limit = (req.getParameter("limit")?.toIntOrNull() ?: 100)
					.coerceIn(1, 500)
				val data = TestRepository.getTestHistory(testName, limit)
				mapOf("success" to true, "data" to data)
			} ?: errorMap(HttpServletResponse.SC_BAD_REQUEST, "Missing 'pattern' parameter")

			// Apply status code if provided in response
			val statusCode = response["_statusCode"] as? Int
			if (statusCode != null) rsp.status = statusCode

			// Serialize response without internal _statusCode field
			val cleanResponse = response.filterKeys { it != "_statusCode" }
			rsp.writer.write(GSON.toJson(cleanResponse))
		} catch (e: IllegalStateException) {
			LOGGER.log(Level.WARNING, "API error (state)", e)
			rsp.status = HttpServletResponse.SC_SERVICE_UNAVAILABLE
			rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
		} catch (e: Exception) {
			LOGGER.log(Level.WARNING, "API error", e)
			rsp.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
			rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
		}
	}

	/**
	 * JSON API: paginated list of tests aggregated (class + test) across all builds,
	 * with pass rates, last execution info, and server-side filtering/sorting.
	 * Params: page (default 1), pageSize (default 25), sortField, sortDir,
	 *         testName (ILIKE), className (ILIKE), jobName (ILIKE),
	 *         status (PASSED/SKIPPED/ERROR/FAILED), tag (case-insensitive regex)
	 */
	fun doApiTestHistoryList(@NotNull req: StaplerRequest, @NotNull rsp: StaplerResponse) {
		rsp.contentType = "application/json;charset=UTF-8"
		rsp.setHeader("Cache-Control", "no-cache, no-store")
		try {
			ensureDb()
			val page = (req.getParameter("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
			val pageSize = (req.getParameter("pageSize")?.toIntOrNull() ?: 25)
				.coerceIn(1, 100)
			val sortField = req.getParameter("sortField") ?: "testName"
			val sortDir = req.getParameter("sortDir") ?: "asc"
			val filterTestName = req.getParameter("testName")
			val filterClassName = req.getParameter("className")
			val filterJobName = req.getParameter("jobName")
			val filterStatus = req.getParameter("status")
			val filterTag = req.getParameter("tag")

			PostHogClient.capture("tests.history_list_viewed", mapOf(
				"has_test_filter" to (filterTestName != null),
				"has_class_filter" to (filterClassName != null),
				"has_job_filter" to (filterJobName != null),
				"has_status_filter" to (filterStatus != null),
				"has_tag_filter" to (filterTag != null)
			))

			val buildSeedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""

			// Build outer HAVING clause for status filtering (filters on aggregated results)
			val statusUpper = filterStatus?.uppercase()
			val havingClause = when (statusUpper) {
				"PASSED", "SKIPPED", "ERROR", "FAILED" ->
					"HAVING MAX(CASE WHEN rn = 1 THEN tc.status END) = '${statusUpper}'"
				else -> ""
			}

			// Inner query filters: test name, class name, job name, tag
			// (status filtering happens outside since it depends on last_status aggregate)
			// Single quotes are doubled so the values stay inside their SQL string literals
			val innerFilters = mutableListOf<String>()
			if (filterTestName != null) innerFilters.add("tc.test_name ILIKE '%' || '${filterTestName.replace("'", "''")}' || '%'")
			if (filterClassName != null) innerFilters.add("tc.class_name ILIKE '%' || '${filterClassName.replace("'", "''")}' || '%'")
			if (filterJobName != null) innerFilters.add("b.job_name ILIKE '%' || '${filterJobName.replace("'", "''")}' || '%'")
			if (filterTag != null) innerFilters.add("EXISTS (SELECT 1 FROM test_tags tt WHERE tt.class_name = tc.class_name AND tt.test_name = tc.test_name AND tt.tag ~* '${filterTag.replace("'", "''")}')")

			val innerWhereClause = if (innerFilters.isNotEmpty()) "AND " + innerFilters.joinToString(" AND ") else ""

			val orderColumn = when (sortField) {
				"totalRuns" -> "total_runs"
				"passRate" -> "pass_rate"
				"lastStatus" -> "last_status"
				else -> "test_name"
			}
			val orderDir = if (sortDir.equals("desc", ignoreCase = true)) "DESC" else "ASC"

			val countSql = """
                    SELECT COUNT(*) AS cnt FROM (
                        SELECT tc.class_name, tc.test_name
                        FROM test_cases tc
                        INNER JOIN builds b ON b.id = tc.build_id
                        WHERE b.is_archived = false $buildSeedFilter $innerWhereClause
                        GROUP BY tc.class_name, tc.test_name
                        $havingClause
                    ) sub
            """.trimIndent()

			val dataSql = """
                    WITH ranked AS (
                        SELECT
                            tc.class_name,
                            tc.test_name,
                            tc.status,
                            tc.duration,
                            b.job_name,
                            b.build_number,
                            b.id AS build_id,
                            b.started_at,
                            ROW_NUMBER() OVER (
                                PARTITION BY tc.class_name, tc.test_name
                                ORDER BY b.started_at DESC
                            ) AS rn
                        FROM test_cases tc
                        INNER JOIN builds b ON b.id = tc.build_id
                        WHERE b.is_archived = false $buildSeedFilter $innerWhereClause
                    )
                    SELECT
                        class_name,
                        test_name,
                        COUNT(*)::int AS total_runs,
                        COUNT(*) FILTER (WHERE status = 'PASSED')::int AS passed_runs,
                        COUNT(*) FILTER (WHERE status = 'FAILED')::int AS failed_runs,
                        COUNT(*) FILTER (WHERE status = 'SKIPPED')::int AS skipped_runs,
                        CASE WHEN COUNT(*) > 0
                            THEN ROUND(COUNT(*) FILTER (WHERE status = 'PASSED')::numeric / COUNT(*)::numeric * 100, 1)
                            ELSE 0 END AS pass_rate,
                        ROUND(AVG(duration)::numeric, 1) AS avg_duration,
                        MAX(CASE WHEN rn = 1 THEN status END) AS last_status,
                        MAX(CASE WHEN rn = 1 THEN job_name END) AS last_job_name,
                        MAX(CASE WHEN rn = 1 THEN build_number END)::int AS last_build_number,
                        MAX(CASE WHEN rn = 1 THEN build_id END) AS last_build_id,
                        MAX(CASE WHEN rn = 1 THEN started_at END) AS last_started_at,
                        MAX(CASE WHEN rn = 1 THEN duration END) AS last_duration,
                        (SELECT STRING_AGG(tt.tag, ',')
                         FROM test_tags tt
                         WHERE tt.class_name = ranked.class_name AND tt.test_name = ranked.test_name
                        ) AS tags
                    FROM ranked
                    GROUP BY class_name, test_name
                    $havingClause
                    ORDER BY $orderColumn $orderDir NULLS LAST
                    LIMIT $pageSize OFFSET ${(page - 1) * pageSize}
            """.trimIndent()

			val result = DatabaseManager.transaction(DashboardRootActionDoApiTestHistoryListDataClosure1x1(countSql, dataSql, pageSize, page))
			val resultWithStatus = mapOf(
				"success" to true,
				"data" to result["data"],
				"pagination" to result["pagination"]
			)

			val statusCode = resultWithStatus["_statusCode"] as? Int
			if (statusCode != null) rsp.status = statusCode

			val cleanResponse = resultWithStatus.filterKeys { it != "_statusCode" }
			rsp.writer.write(GSON.toJson(cleanResponse))
		} catch (e: IllegalStateException) {
			LOGGER.log(Level.WARNING, "API error (state)", e)
			rsp.status = HttpServletResponse.SC_SERVICE_UNAVAILABLE
			rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
		} catch (e: Exception) {
			LOGGER.log(Level.WARNING, "API error", e)
			rsp.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
			rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
		}
	}

	/**
	 * JSON API: executions of a specific test (class + test name).
	 * Params: className, testName (required), limit (default 30, max 100)
	 */
	fun doApiTestRunHistory(@NotNull req: StaplerRequest, @NotNull rsp: StaplerResponse) {
		rsp.contentType = "application/json;charset=UTF-8"
		rsp.setHeader("Cache-Control", "no-cache, no-store")
		try {
			ensureDb()
			val response = req.getParameter("className")?.let { className ->
				req.getParameter("testName")?.let<_, Map<String, Any?>> { testName ->
					val limit = (req.getParameter("limit")?.toIntOrNull() ?: 30)
						.coerceIn(1, 100)
					PostHogClient.capture("tests.history_detail_viewed")
					val testRunHistorySeedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
					val data = DatabaseManager.transaction(DashboardRootActionDoApiTestRunHistoryDataClosure1x1(className, testName, testRunHistorySeedFilter, limit))
					mapOf("success" to true, "data" to data)
				} ?: errorMap(HttpServletResponse.SC_BAD_REQUEST, "Missing 'testName' parameter")
			} ?: errorMap(HttpServletResponse.SC_BAD_REQUEST, "Missing 'className' parameter")

			// Apply status code if provided in response
			val statusCode = response["_statusCode"] as? Int
			if (statusCode != null) rsp.status = statusCode

			// Serialize response without internal _statusCode field
			val cleanResponse = response.filterKeys { it != "_statusCode" }
			rsp.writer.write(GSON.toJson(cleanResponse))
		} catch (e: IllegalStateException) {
			LOGGER.log(Level.WARNING, "API error (state)", e)
			rsp.status = HttpServletResponse.SC_SERVICE_UNAVAILABLE
			rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
		} catch (e: Exception) {
			LOGGER.log(Level.WARNING, "API error", e)
			rsp.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
			rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
		}
	}

	companion object {
		private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
		private val GSON = Gson()
	}

}
