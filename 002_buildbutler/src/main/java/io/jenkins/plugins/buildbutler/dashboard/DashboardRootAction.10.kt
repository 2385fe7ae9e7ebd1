package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.TriageRepository
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST
import java.util.logging.Level
import java.util.logging.Logger

class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
    }

    class LicenseException(message: String) : RuntimeException(message)

    /**
     * Paginated aggregated test history.
     * Query params: page, pageSize, sortField, sortDir, testName, className, jobName, status, tag
     */
    fun doApiTestHistoryList(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            val page = (req.getParameter("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val pageSize = (req.getParameter("pageSize")?.toIntOrNull() ?: 25).coerceIn(1, 100)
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

            val nf = excludeSeed()
            val seedCond = if (nf) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""

            // Filter values are inlined into SQL string literals, so single quotes are doubled
            val baseConditions = mutableListOf<String>()
            if (filterTestName != null) {
                val safe = filterTestName!!.replace("'", "''")
                baseConditions.add("tc.test_name ILIKE '%' || '$safe' || '%'")
            }
            if (filterClassName != null) {
                val safe = filterClassName!!.replace("'", "''")
                baseConditions.add("tc.class_name ILIKE '%' || '$safe' || '%'")
            }
            if (filterJobName != null) {
                val safe = filterJobName!!.replace("'", "''")
                baseConditions.add("b.job_name ILIKE '%' || '$safe' || '%'")
            }
            if (filterTag != null) {
                val safe = filterTag!!.replace("'", "''")
                baseConditions.add("EXISTS (SELECT 1 FROM test_tags tt WHERE tt.class_name = tc.class_name AND tt.test_name = tc.test_name AND tt.tag ~* '$safe')")
            }

            val statusHaving = when (filterStatus?.uppercase()) {
                "PASSED", "FAILED", "SKIPPED", "ERROR" -> {
                    val s = filterStatus!!.uppercase()
                    "HAVING MAX(CASE WHEN rn = 1 THEN tc.status END) = '$s'"
                }
                else -> ""
            }
            val whereClause = if (baseConditions.isNotEmpty()) "AND " + baseConditions.joinToString(" AND ") else ""

            val sortColumn = when (sortField) {
                "totalRuns" -> "total_runs"
                "passRate" -> "pass_rate"
                "testName" -> "test_name"
                "lastStatus" -> "last_status"
                else -> "test_name"
            }
            val sortDirection = if (sortDir.equals("desc", ignoreCase = true)) "DESC" else "ASC"

            val countSql = """
                    SELECT COUNT(*) AS cnt FROM (
                        SELECT tc.class_name, tc.test_name
                        FROM test_cases tc
                        INNER JOIN builds b ON b.id = tc.build_id
                        WHERE b.is_archived = false $seedCond $whereClause
                        GROUP BY tc.class_name, tc.test_name
                        $statusHaving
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
                        WHERE b.is_archived = false $seedCond $whereClause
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
                    $statusHaving
                    ORDER BY $sortColumn $sortDirection NULLS LAST
                    LIMIT $pageSize OFFSET ${(page - 1) * pageSize}
                """.trimIndent()

            val data = DatabaseManager.transaction(DashboardRootActionDoApiTestHistoryListDataClosure1x1(countSql, dataSql, pageSize, page))
            val json = mapOf("success" to true, "data" to data["data"], "pagination" to data["pagination"])

            val statusCode = json["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            rsp.writer.write(GSON.toJson(json.filterKeys { it != "_statusCode" }))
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

    /**
     * Recent runs for a specific test.
     * Query params: className, testName, limit
     */
    fun doApiTestRunHistory(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            val json: Map<String, Any?> = run {
                val className = req.getParameter("className") ?: return@run errorMap(400, "Missing 'className' parameter")
                val testName = req.getParameter("testName") ?: return@run errorMap(400, "Missing 'testName' parameter")
                val limit = (req.getParameter("limit")?.toIntOrNull() ?: 30).coerceIn(1, 100)

                PostHogClient.capture("tests.history_detail_viewed")

                val nf = excludeSeed()
                val seedCond = if (nf) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""

                val data = DatabaseManager.transaction(DashboardRootActionDoApiTestRunHistoryDataClosure1x1(className, testName, seedCond, limit))
                mapOf("success" to true, "data" to data)
            }

            val statusCode = json["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            rsp.writer.write(GSON.toJson(json.filterKeys { it != "_statusCode" }))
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

    /**
     * Adds a tag to a test. Requires administer permission.
     * Body: { className, testName, tag }
     */
    @POST
    fun doApiTestTagAdd(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val className = body.getString("className")
            val testName = body.getString("testName")
            val tag = body.getString("tag")
            TriageRepository.addTestTag(className!!, testName!!, tag!!)
            val json = mapOf("success" to true)

            val statusCode = json["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            rsp.writer.write(GSON.toJson(json.filterKeys { it != "_statusCode" }))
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
