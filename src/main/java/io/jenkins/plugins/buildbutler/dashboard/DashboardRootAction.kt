/*
 * Serves the dashboard's JSON API as a Jenkins root action, with each do method answering one
 * Stapler request. Most handlers follow the same path. They set JSON and no-cache headers, then
 * call ensureDb, which checks the license and sets up the database once. They then read request
 * parameters, query through the repositories, Exposed or inline SQL inside
 * DatabaseManager.transaction, and write a map with the shared Gson. A map from errorMap carries
 * its HTTP status under "_statusCode", which is applied and stripped before writing.
 * LicenseException, IllegalStateException and any other exception become 402, 503 and 500. Most
 * POST handlers require ADMINISTER.
 */
package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import hudson.model.RootAction
import hudson.util.Secret
import io.jenkins.plugins.buildbutler.ai.AiQueryHandler
import io.jenkins.plugins.buildbutler.alm.AlmSyncer
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.collectors.TestCaseData
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.AgentRepository
import io.jenkins.plugins.buildbutler.db.repositories.BuildRepository
import io.jenkins.plugins.buildbutler.db.repositories.PipelineRepository
import io.jenkins.plugins.buildbutler.db.repositories.TestRepository
import io.jenkins.plugins.buildbutler.db.repositories.TriageRepository
import io.jenkins.plugins.buildbutler.db.tables.AgentsTable
import io.jenkins.plugins.buildbutler.db.tables.BuildTriageNotesTable
import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.ChatMessagesTable
import io.jenkins.plugins.buildbutler.db.tables.ConsoleLogsTable
import io.jenkins.plugins.buildbutler.db.tables.DashboardsTable
import io.jenkins.plugins.buildbutler.db.tables.EmailLogsTable
import io.jenkins.plugins.buildbutler.db.tables.EmailRulesTable
import io.jenkins.plugins.buildbutler.db.tables.FlakyTestsTable
import io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable
import io.jenkins.plugins.buildbutler.db.tables.QueueItemsTable
import io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable
import io.jenkins.plugins.buildbutler.db.tables.SlackNotificationLogsTable
import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import io.jenkins.plugins.buildbutler.db.tables.TestSuitesTable
import io.jenkins.plugins.buildbutler.license.LicenseManager
import io.jenkins.plugins.buildbutler.notifications.EmailNotifier
import io.jenkins.plugins.buildbutler.notifications.TestEmailTemplate
import io.jenkins.plugins.buildbutler.storage.S3StorageClient
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.servlet.http.HttpServletResponse
import jenkins.model.Jenkins
import net.sf.json.JSONArray
import net.sf.json.JSONObject
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jetbrains.exposed.sql.LongColumnType
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greaterEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.less
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.notLike
import org.jetbrains.exposed.sql.TextColumnType
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.avg
import org.jetbrains.exposed.sql.castTo
import org.jetbrains.exposed.sql.count
import org.jetbrains.exposed.sql.innerJoin
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.max
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.sum
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST

// Rounds a duration in milliseconds to a readable step used as a bucket boundary.
private fun roundToNice(ms: Int): Int {
    // Zero and negative durations map to 0. computeDynamicBuckets then drops that value, because
    // an inner break must be strictly greater than the starting bound of 0.
    if (ms <= 0) return 0
    // Each tier rounds to the nearest multiple of its step with Math.round, where halves go up.
    // For example, 250 becomes 300, 2600 becomes 3000, 27000 becomes 25000, 200000 becomes 210000
    // and 700000 becomes 600000. A value near the top of a tier can land on the next tier's scale,
    // as 4600 becomes 5000. Every result of at least 1000 is a whole number of seconds, which
    // keeps formatDurationLabel's second labels free of fractions.
    return when {
        // Below 500 ms the step is 100 and the result is at least 100, so 40 becomes 100 rather
        // than 0. A value of 450 rounds to 500, the same value the next tier would give.
        ms < 500 -> kotlin.math.max((Math.round(ms / 100.0) * 100).toInt(), 100)
        ms < 1000 -> ((Math.round(ms / 500.0) * 500).toInt()).let { if (it == 0) 500 else it }
        ms < 5000 -> ((Math.round(ms / 1000.0) * 1000).toInt()).let { if (it == 0) 1000 else it }
        ms < 30000 -> ((Math.round(ms / 5000.0) * 5000).toInt()).let { if (it == 0) 5000 else it }
        ms < 60000 -> ((Math.round(ms / 10000.0) * 10000).toInt()).let { if (it == 0) 10000 else it }
        ms < 300000 -> ((Math.round(ms / 30000.0) * 30000).toInt()).let { if (it == 0) 30000 else it }
        ms < 600000 -> ((Math.round(ms / 60000.0) * 60000).toInt()).let { if (it == 0) 60000 else it }
        else -> ((Math.round(ms / 300000.0) * 300000).toInt()).let { if (it == 0) 300000 else it }
    }
}

/**
 * Formats a bucket bound in three ranges: under one second as milliseconds, under a minute as
 * seconds, otherwise as minutes, dropping the fraction when it is whole. For example, 0 gives "0",
 * 250 gives "250ms", 2000 gives "2s", 90000 gives "1.5m" and 120000 gives "2m".
 */
private fun formatDurationLabel(ms: Int): String = when {
    ms == 0 -> "0"
    ms < 1000 -> "${ms}ms"
    // The seconds branch prints the plain Double text, so an arbitrary value such as 59999 prints
    // as "59.999s". Bounds produced by roundToNice in this range are always whole seconds and
    // print without a fraction.
    ms.toDouble() / 1000 < 60 -> {
        val s: Double = ms.toDouble() / 1000
        if (s == s.toLong().toDouble()) "${s.toLong()}s" else "${s}s"
    }
    else -> {
        val m: Double = ms.toDouble() / 60000
        // Minutes with a fraction go through String.format, which uses the JVM's default locale,
        // so the decimal separator follows that locale. In an English locale, 210000 ms gives
        // "3.5m".
        if (m == m.toLong().toDouble()) "${m.toLong()}m" else "%.1f".format(m) + "m"
    }
}

// Splits durations into buckets at the rounded 20/40/60/80th percentiles; returns the labels and bucket bounds.
internal fun computeDynamicBuckets(durationsMs: List<Int>): Pair<List<String>, List<Long>> {
    // An empty list yields a single open bucket from 0. Its label "0s+" differs from the "0+" that
    // the general path produces when every duration is 0 and all breaks are dropped.
    if (durationsMs.isEmpty()) return Pair(listOf("0s+"), listOf(0L, Long.MAX_VALUE))
    // Breaks are taken at the lower index floor(p × (n − 1)) with no interpolation. For 10 values,
    // the 20th, 40th, 60th and 80th percentile picks are indices 1, 3, 5 and 7.
    val sorted = durationsMs.sorted()
    val percentiles = listOf(0.2, 0.4, 0.6, 0.8)
    val rawBreaks = percentiles.map { p ->
        val idx = (Math.floor(p * (sorted.size - 1)).toInt()).coerceAtMost(sorted.size - 1)
        sorted[idx]
    }
    // Worked example with sorted durations 800, 1200, 1500, 2600, 4000, 9000, 12000, 31000, 45000
    // and 70000. The raw breaks are 1200, 2600, 9000 and 31000, which round to 1000, 3000, 10000
    // and 30000. The bounds become 0, 1000, 3000, 10000, 30000 and MAX. The labels become "0-1s",
    // "1s-3s", "3s-10s", "10s-30s" and "30s+".
    val niceBreaks = rawBreaks.map { roundToNice(it) }
    var prev: Long = 0
    val innerBounds = mutableListOf<Long>()
    // Breaks must strictly increase, so a rounded break equal to or below the previous one is
    // skipped. If every duration is 1200 ms, all four breaks round to 1000 and only one inner
    // bound survives. That gives bounds 0, 1000 and MAX, with labels "0-1s" and "1s+".
    for (b in niceBreaks) {
        if (b > prev) { innerBounds.add(b.toLong()); prev = b.toLong() }
    }
    // Bounds always start at 0 and end at Long.MAX_VALUE, so there is exactly one more bound than
    // there are labels, and the last bucket is open-ended. doApiStageHeatmap relies on this to
    // place every duration in some bucket.
    val bounds = mutableListOf<Long>(0L).apply { addAll(innerBounds); add(Long.MAX_VALUE) }
    val labels = mutableListOf<String>()
    for (i in 0 until bounds.size - 1) {
        // Only the last bucket ends at Long.MAX_VALUE, and it is labelled by its lower bound plus
        // "+". The toInt conversions therefore only see bounds that came from roundToNice or the
        // leading 0.
        labels.add(if (bounds[i + 1] == Long.MAX_VALUE) "${formatDurationLabel(bounds[i].toInt())}+"
            else "${formatDurationLabel(bounds[i].toInt())}-${formatDurationLabel(bounds[i + 1].toInt())}")
    }
    return Pair(labels, bounds)
}

/**
 * Jenkins RootAction that serves the Build Butler dashboard and its JSON API.
 */
open class DashboardRootAction : RootAction {
    /**
     * Shared by every request to this action: one logger, one Gson instance and one OkHttpClient
     * serve all handlers concurrently.
     */
    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        /**
         * serializeNulls keeps keys whose value is null. Entries such as an absent triage note, an
         * unset Jira URL or a license without an expiry therefore reach the client as JSON null
         * instead of being dropped.
         */
        private val GSON: Gson = GsonBuilder().serializeNulls().create()
        /**
         * Used for the outbound Slack, Jira and ADO calls. A connection attempt gives up after 10
         * seconds and a read after 30. Each caller catches the resulting exception itself and
         * turns it into its own answer.
         */
        private val HTTP_CLIENT: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
    }

    /**
     * ensureLicensed raises this with the cached license message. It is a RuntimeException but not
     * an IllegalStateException, so every handler catches it in its own clause, which must stay
     * ahead of the generic Exception clause.
     */
    class LicenseException(message: String) : RuntimeException(message)

    override fun getIconFileName(): String = "/plugin/buildbutler-local/images/icon.svg"
    override fun getDisplayName(): String = "Build Butler Local"
    /**
     * Stapler binds each doXxx method to the path segment formed by lowercasing the first letter
     * of Xxx under this URL name. doApiBuilds therefore answers at buildbutler-local/apiBuilds
     * below the Jenkins root, and doSaveLlmSettings at buildbutler-local/saveLlmSettings.
     */
    override fun getUrlName(): String = "buildbutler-local"

    // ===== Config flags for template =====

    fun getTestrailEnabled(): Boolean = config().testrailEnabled
    fun getJiraEnabled(): Boolean = config().jiraEnabled
    fun getAdoEnabled(): Boolean = config().adoEnabled
    /**
     * ALM counts as enabled for the page only when both the ALM switch and the project-JSON switch
     * are on. doApiAlmMappings, by contrast, reports the ALM switch alone.
     */
    fun getAlmEnabled(): Boolean = config().almEnabled && config().almProjectJsonEnabled

    // ===== LLM config accessors =====

    fun getLlmProvider(): String = config().aiProvider
    fun getLlmModel(): String = config().aiModel
    /**
     * Secret.toString returns the plain text, or an empty string for a null secret. That keeps the
     * blank checks in the two getters below free of null handling.
     */
    fun getLlmApiKey(): String = Secret.toString(config().aiApiKey)

    /**
     * A key made only of whitespace counts as not set, because isNotBlank ignores whitespace.
     */
    fun getLlmApiKeySet(): Boolean = getLlmApiKey().isNotBlank()

    fun getLlmApiKeyMasked(): String {
        val key = getLlmApiKey()
        // Keys of eight characters or fewer are shown only as "****", so the four-plus-four
        // preview below is never applied to a key that short. A blank key shows as empty text.
        if (key.length <= 8) return if (key.isNotBlank()) "****" else ""
        // For a 20-character key the result is its first four characters, then "...", then its
        // last four, hiding the twelve in between.
        return key.take(4) + "..." + key.takeLast(4)
    }

    // ===== JSON API =====

    fun doApiBuilds(req: StaplerRequest, rsp: StaplerResponse) {
        // Every JSON endpoint opens this way: the body is declared as UTF-8 JSON, and
        // Cache-Control forbids caching, so each dashboard refresh reaches the database again.
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            // ensureDb runs before any parameter is read. It throws LicenseException (answered
            // 402) when unlicensed and IllegalStateException (answered 503) when no database URL
            // is set.
            ensureDb()
            // page defaults to 1 when absent or not a number and is otherwise passed as given.
            // Only pageSize is clamped: 500 becomes 200 and 0 becomes 1.
            val page = req.getParameter("page")?.toIntOrNull() ?: 1
            val pageSize = (req.getParameter("pageSize")?.toIntOrNull() ?: 20).coerceIn(1, 200)
            val jobName = req.getParameter("jobName")
            val status = req.getParameter("status")
            val from = req.getParameter("from")
            val to = req.getParameter("to")
            val sortField = req.getParameter("sortField")
            val sortOrder = req.getParameter("sortOrder")
            val branch = req.getParameter("branch")
            // Analytics events are captured before the query runs, so they are recorded even when
            // the query then fails. The filtered event fires only for a job, status or from
            // filter; a request with only a to date does not count as filtered.
            PostHogClient.capture("builds.viewed")
            if (jobName != null || status != null || from != null) PostHogClient.capture("builds.filtered", mapOf("has_job_filter" to (jobName != null), "has_status_filter" to (status != null), "has_date_filter" to (from != null)))

            // When seed data is hidden, the seed instance id is passed so the repository can leave
            // those builds out; null means no instance filter. Sorting and branch are handed over
            // unchanged.
            val (data, total) = BuildRepository.getBuilds(page, pageSize, jobName, status, from, to, sortField, sortOrder, if (excludeSeed()) "seed.buildbutler" else null, branch)
            // totalPages is a ceiling division: 45 rows at 20 per page gives (45 + 19) / 20 = 3,
            // and 0 rows gives 0 pages.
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
            // Only maps built by errorMap carry "_statusCode". A plain success map leaves the
            // response at the servlet default of 200, and the key is filtered out before
            // serializing either way.
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val clean = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(clean))
        } catch (e: LicenseException) {
            // The 402 body adds licenseRequired = true, which lets the client tell a license
            // problem apart from the other failures that share the same success/error shape.
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to e.message)))
        } catch (e: IllegalStateException) {
            // IllegalStateException, such as the one ensureDb throws for a missing database URL,
            // is logged and answered 503 with its message, or a fixed text when the message is
            // null.
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
        } catch (e: Exception) {
            // Any other failure is logged and answered 500 with the exception message. This
            // includes malformed request JSON, unparseable dates and database errors.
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
            // jobs is a comma-separated list; names are trimmed and blanks dropped, so " a, ,b"
            // yields the two names a and b.
            val jobsParam = req.getParameter("jobs") ?: ""
            // limit defaults to 10 and is clamped to 1..20 before it reaches
            // BuildRepository.getBuildJobHistory.
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 10).coerceIn(1, 20)
            val jobNames = jobsParam.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            // With no job names the answer is success with an empty object, and no query is run.
            // ensureDb has still been called above, so license and database setup still apply.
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
            // Build ids are split on commas, trimmed and stripped of blanks, like the job names
            // elsewhere; no format check is applied to them here.
            val buildIds = buildIdsParam.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val result = if (buildIds.isEmpty()) {
                mapOf("success" to true, "data" to emptyMap<String, Any>())
            } else {
                // The lookup runs inside one DatabaseManager.transaction, with the id list handed
                // to DashboardRootActionDoApiBuildTestRatesDataClosure1x1 as the transaction body.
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

    // ── API: build detail ────────────

    fun doApiBuild(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            // The detail-view event is sent before the id is checked, so it is also counted for
            // requests that end in 400 or 404.
            PostHogClient.capture("builds.detail_viewed")

            val buildId = req.getParameter("id")
            // A missing id gives 400 and an unknown id gives 404. Both come from errorMap, so the
            // status travels inside the map until it is applied below.
            val result: Map<String, Any?> = if (buildId == null) {
                errorMap(400, "Missing 'id' parameter")
            } else {
                val build = BuildRepository.getBuildById(buildId)
                if (build == null) {
                    errorMap(404, "Build not found")
                } else {
                    mapOf(
                        "success" to true,
                        "data" to build
                    )
                }
            }

            // "_statusCode" only carries the HTTP status and is left out of the JSON body
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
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

    fun doApiBuildTests(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()

            val buildId = req.getParameter("buildId")
            val result: Map<String, Any?> = if (buildId == null) {
                errorMap(400, "Missing 'buildId' parameter")
            } else {
                // Suites and cases are read by two separate repository calls. Unlike doApiBuild,
                // no existence check is made on the build id before answering.
                val suites = TestRepository.getTestSuitesByBuildId(buildId)
                val cases = TestRepository.getTestCasesByBuildId(buildId)

                mapOf(
                    "success" to true,
                    "data" to mapOf("suites" to suites, "cases" to cases)
                )
            }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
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

    fun doApiTestEnrichment(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()

            val jobName = req.getParameter("jobName")
            val result: Map<String, Any?> = if (jobName == null) {
                errorMap(400, "Missing 'jobName' parameter")
            } else {
                // The history length defaults to 12 and is clamped to 1..50. Non-numeric text
                // falls back to the default.
                val historyLimit = (req.getParameter("limit")?.toIntOrNull() ?: 12).coerceIn(1, 50)
                // This seed clause is raw SQL that refers to the builds alias b. It is only
                // meaningful inside a query that uses that alias.
                val seedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""

                // The transaction's return value is the whole response map, so whatever the
                // closure builds, including any "_statusCode", is written unchanged below.
                DatabaseManager.transaction(
                    DashboardRootActionDoApiTestEnrichmentClosure1x1(seedFilter, historyLimit, jobName)
                )
            }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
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

    fun doApiBuildStages(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()

            val buildId = req.getParameter("buildId")
            val result: Map<String, Any?> = if (buildId == null) {
                errorMap(400, "Missing 'buildId' parameter")
            } else {
                // Stages come straight from PipelineRepository for the given build id. As with the
                // tests endpoint, the build itself is not looked up first.
                val stages = PipelineRepository.getStagesByBuildId(buildId)

                mapOf("success" to true, "data" to stages)
            }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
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

    fun doApiBuildLog(req: StaplerRequest, rsp: StaplerResponse) {
        // Raw format streams the stored log as plain text instead of JSON
        if (req.getParameter("format") == "raw") {
            // The raw branch answers errors with sendError and plain status codes instead of JSON
            // bodies. It also sets no Cache-Control header, unlike the JSON branch.
            try {
                ensureDb()
            } catch (e: LicenseException) {
                rsp.sendError(402, e.message); return
            } catch (e: IllegalStateException) {
                rsp.sendError(503, e.message); return
            }
            // The log-viewed event is sent before the build id is checked, in this branch and in
            // the JSON branch below.
            PostHogClient.capture("builds.log_viewed")
            val buildId = req.getParameter("buildId") ?: run {
                rsp.sendError(400, "Missing 'buildId' parameter")
                return
            }
            // A build without a stored console log gives null from the transaction and a 404.
            // Exceptions from the query itself are not caught in this branch and go to Stapler's
            // own error handling.
            val record: ResultRow = DatabaseManager.transaction(
                DashboardRootActionDoApiBuildLogLogRecordClosure(buildId)
            ) ?: run {
                rsp.sendError(404, "Console log not found for build")
                return
            }
            rsp.contentType = "text/plain; charset=utf-8"
            // The stored text is written exactly as kept in the table. Whether it is complete can
            // be read from the truncated column, which only the JSON branch returns.
            rsp.writer.write(record[ConsoleLogsTable.logContent])
            return
        }

        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            PostHogClient.capture("builds.log_viewed")

            val buildId = req.getParameter("buildId")
            val result: Map<String, Any?> = if (buildId == null) {
                errorMap(400, "Missing 'buildId' parameter")
            } else {
                // The same lookup as in the raw branch, through
                // DashboardRootActionDoApiBuildLogLogRecordClosure1x1. Here a null row becomes a
                // JSON 404 instead of sendError.
                val record: ResultRow? = DatabaseManager.transaction(
                    DashboardRootActionDoApiBuildLogLogRecordClosure1x1(buildId)
                )
                if (record == null) {
                    errorMap(404, "Console log not found for build")
                } else {
                    // The stored text, both size columns and the truncated flag are copied from
                    // the row unchanged, together with the requested build id.
                    mapOf(
                        "success" to true,
                        "data" to mapOf(
                            "buildId" to buildId,
                            "content" to record[ConsoleLogsTable.logContent],
                            "originalSizeBytes" to record[ConsoleLogsTable.originalSizeBytes],
                            "storedSizeBytes" to record[ConsoleLogsTable.storedSizeBytes],
                            "truncated" to record[ConsoleLogsTable.truncated]
                        )
                    )
                }
            }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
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

    // ========== JSON API ==========

    fun doApiBuildTrends(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()

            // days only matters when from is absent. By default the window covers the last 30 days
            // up to today.
            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            val from = req.getParameter("from")
            val to = req.getParameter("to")

            val startDate: LocalDate
            val endDate: LocalDate
            if (from != null) {
                // Only the first ten characters are parsed, so a full timestamp is cut to its
                // date. Text not in yyyy-MM-dd form throws DateTimeParseException, and the request
                // ends in 500.
                startDate = LocalDate.parse(from.take(10))
            } else {
                // LocalDate.now() uses the JVM's default time zone, so the default window edges
                // follow the server's calendar day.
                startDate = LocalDate.now().minusDays(days.toLong())
            }
            if (to != null) {
                // The SQL upper bound is endDate plus one day, as bare date text. A started_at on
                // endDate, such as the end day followed by a time, sorts below it and is included.
                // Any timestamp of the following day sorts above it and is excluded.
                endDate = LocalDate.parse(to.take(10))
            } else {
                endDate = LocalDate.now()
            }

            // Builds of the seed instance are left out unless showSeedData is on. The fragment is
            // plain SQL appended to the WHERE clause. No archive filter is applied in this query.
            val seedFilter = if (excludeSeed()) "AND jenkins_instance_id != 'seed.buildbutler'" else ""

            // Filter to the given jobs (all jobs together when none is given)
            val jobNames: List<String>? = req.getParameter("jobs")
                ?.split(",")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
            // A missing or empty jobs list adds no filter, so the trend then covers every job.
            // Each name passes through
            // DashboardRootActionDoApiBuildTrendsJobsFilterEscapedClosure1x1 before being joined
            // into the IN list.
            val jobFilter = if (!jobNames.isNullOrEmpty()) {
                "AND job_name IN (${jobNames.joinToString(",", transform = DashboardRootActionDoApiBuildTrendsJobsFilterEscapedClosure1x1)})"
            } else ""

            // started_at is compared as a string against the date bounds
            val sql = """
                SELECT SUBSTRING(started_at, 1, 10) AS d,
                       COUNT(*) AS total,
                       SUM(CASE WHEN status = 'SUCCESS' THEN 1 ELSE 0 END) AS success,
                       SUM(CASE WHEN status = 'FAILURE' THEN 1 ELSE 0 END) AS failure,
                       SUM(CASE WHEN status = 'UNSTABLE' THEN 1 ELSE 0 END) AS unstable,
                       SUM(CASE WHEN status = 'ABORTED' THEN 1 ELSE 0 END) AS aborted
                FROM builds
                WHERE started_at >= '$startDate' AND started_at <= '${endDate.plusDays(1)}'
                  $seedFilter
                  $jobFilter
                GROUP BY d
                ORDER BY d ASC
            """.trimIndent()

            // Each row carries a day, taken as the first ten characters of started_at, with total
            // and per-status counts. A status outside the four listed adds to total only, so total
            // can exceed the sum of the four columns. Days without builds produce no row.
            val data = DatabaseManager.transaction(DashboardRootActionDoApiBuildTrendsDataClosure1x1(sql))
            val result = mapOf("success" to true, "data" to data)
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
            val output = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(output))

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

    fun doApiBuildStatusByJob(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()

            val from = req.getParameter("from")
            val to = req.getParameter("to")
            // At most 20 jobs are returned; limit defaults to 10 and non-numeric text falls back
            // to that default.
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 10).coerceIn(1, 20)
            val days = req.getParameter("days")?.toIntOrNull() ?: 30

            val startDate: LocalDate
            val endDate: LocalDate
            if (from != null) {
                startDate = LocalDate.parse(from.take(10))
            } else {
                startDate = LocalDate.now().minusDays(days.toLong())
            }
            if (to != null) {
                endDate = LocalDate.parse(to.take(10))
            } else {
                endDate = LocalDate.now()
            }

            // This query has no job filter. Jobs are ranked by build count in the window and the
            // top limit kept; jobs with equal counts come back in no set order.
            val seedFilter = if (excludeSeed()) "AND jenkins_instance_id != 'seed.buildbutler'" else ""

            // Totals grouped by job name (only the top N returned)
            val sql = """
                SELECT job_name AS jobName,
                       COUNT(*) AS total,
                       SUM(CASE WHEN status = 'SUCCESS' THEN 1 ELSE 0 END) AS success,
                       SUM(CASE WHEN status = 'FAILURE' THEN 1 ELSE 0 END) AS failure,
                       SUM(CASE WHEN status = 'UNSTABLE' THEN 1 ELSE 0 END) AS unstable,
                       SUM(CASE WHEN status = 'ABORTED' THEN 1 ELSE 0 END) AS aborted
                FROM builds
                WHERE started_at >= '$startDate' AND started_at <= '${endDate.plusDays(1)}'
                  $seedFilter
                GROUP BY job_name
                ORDER BY total DESC
                LIMIT $limit
            """.trimIndent()

            // Each row holds a job name with its total and per-status counts for the window; a
            // status outside the four listed counts only in total.
            val data = DatabaseManager.transaction(DashboardRootActionDoApiBuildStatusByJobDataClosure1x1(sql))
            val result = mapOf("success" to true, "data" to data)
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
            val output = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(output))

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

    fun doApiDurationTrends(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()

            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            val from = req.getParameter("from")
            val to = req.getParameter("to")
            // jobName and jobs are read independently. Both are passed to the closure, and any
            // combination of the two is decided there.
            val jobName = req.getParameter("jobName")

            // Filter to the given jobs
            val jobNames: List<String>? = req.getParameter("jobs")
                ?.split(",")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }

            val startDate: LocalDate
            val endDate: LocalDate
            if (from != null) {
                startDate = LocalDate.parse(from.take(10))
            } else {
                startDate = LocalDate.now().minusDays(days.toLong())
            }
            if (to != null) {
                endDate = LocalDate.parse(to.take(10))
            } else {
                endDate = LocalDate.now()
            }

            // The action itself is passed with the window and the job filters, so the closure has
            // access to this instance's members while it runs.
            val data = DatabaseManager.transaction(DashboardRootActionDoApiDurationTrendsDataClosure1x1(startDate, endDate, this, jobName, jobNames))
            val result = mapOf("success" to true, "data" to data)
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) {
                rsp.status = statusCode
            }
            val output = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(output))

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

    // Custom exception for license-related failures (mapped to HTTP 402).
    // ------------------------------------------------------------------
    // API: Pipeline duration analytics
    // ------------------------------------------------------------------

    fun doApiPipelineDurations(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()

            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            val fromStr = req.getParameter("from")
            val toStr = req.getParameter("to")
            val startDate: LocalDate
            val endDate: LocalDate

            if (fromStr != null) {
                startDate = LocalDate.parse(fromStr.take(10))
            } else {
                startDate = LocalDate.now().minusDays(days.toLong())
            }
            if (toStr != null) {
                endDate = LocalDate.parse(toStr.take(10))
            } else {
                endDate = LocalDate.now()
            }

            // The day after endDate serves as upper bound so builds from the whole end date
            // are included; startedAt is compared as an ISO-8601 string.
            val since = startDate.toString()
            // When from and to name the same day, the range runs from that day's date text up to,
            // but not including, the next day's date text.
            val untilExcl = endDate.plusDays(1).toString()

            val data = DatabaseManager.transaction {
                // buildSeedFilter is evaluated inside the transaction. It returns an Exposed
                // condition that is Op.TRUE when seed data is shown, so it can always be combined
                // with and.
                val seedFilter = buildSeedFilter()
                val dateRange = (BuildsTable.startedAt greaterEq since) and
                    (BuildsTable.startedAt less untilExcl)
                // Archived builds are left out here. The raw-SQL build trend endpoints above apply
                // no such filter.
                val notArchived = BuildsTable.isArchived eq false

                // Each row pairs one stage execution with its build. The join columns come from
                // two closure objects, and a third receives the date range, seed filter and
                // archive condition as the WHERE clause.
                val rows = PipelineStagesTable.innerJoin(
                    BuildsTable,
                    DashboardRootActionDoApiPipelineDurationsDataRowsClosure1x1x1,
                    DashboardRootActionDoApiPipelineDurationsDataRowsClosure1x1x2
                )
                    .select(
                        PipelineStagesTable.stageName, PipelineStagesTable.duration, PipelineStagesTable.status,
                        BuildsTable.id, BuildsTable.jobName, BuildsTable.buildNumber,
                        BuildsTable.status, BuildsTable.branch, BuildsTable.startedAt
                    )
                    .where(DashboardRootActionDoApiPipelineDurationsDataRowsClosure1x1x3(dateRange, seedFilter, notArchived))
                    .toList()

                // Group by stage name
                val grouped = rows.groupBy { it[PipelineStagesTable.stageName] }

                // Statistics are computed per stage name across all jobs, so stages sharing a name
                // in different jobs are merged into one series.
                grouped.map { (stageName, stageRows) ->
                    val durations = stageRows.map { it[PipelineStagesTable.duration] }
                    // Durations are divided by 1000 for the response. The 95th percentile uses
                    // percentile's lower-index pick, so with 10 executions it is the 9th smallest
                    // value (index 8).
                    val sorted = durations.sorted()

                    val avgDur = if (durations.isNotEmpty()) durations.average() / 1000.0 else 0.0
                    val minDur = if (durations.isNotEmpty()) durations.min().toDouble() / 1000.0 else 0.0
                    val maxDur = if (durations.isNotEmpty()) durations.max().toDouble() / 1000.0 else 0.0
                    val p95Dur = if (sorted.isNotEmpty()) percentile(sorted, 95).toDouble() / 1000.0 else 0.0

                    val dataPoints = stageRows.map { row ->
                        val dateStr = row[BuildsTable.startedAt]
                        // Text in Instant form, ending in Z, parses directly. Zone-less text is
                        // read as local time in the JVM default zone. Anything else becomes 0 and
                        // plots at the epoch rather than failing the request.
                        val parsedMs = try {
                            Instant.parse(dateStr).toEpochMilli()
                        } catch (_: Exception) {
                            try {
                                LocalDateTime.parse(dateStr)
                                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                            } catch (_: Exception) { 0L }
                        }
                        // dataPoints keep the row order of the query, which has no ORDER BY. x is
                        // epoch milliseconds and y is the duration divided by 1000.
                        mapOf(
                            "x" to parsedMs,
                            "y" to (row[PipelineStagesTable.duration].toDouble() / 1000.0),
                            "jobName" to row[BuildsTable.jobName],
                            "buildId" to row[BuildsTable.id],
                            "buildNumber" to row[BuildsTable.buildNumber],
                            "status" to row[BuildsTable.status],
                            "branch" to row[BuildsTable.branch],
                            "dateStr" to dateStr
                        )
                    }

                    // executions counts stage rows, so a stage run twice within one build counts
                    // twice, and each run also adds its own data point.
                    mapOf(
                        "stageName" to stageName,
                        "stats" to mapOf(
                            "avgDuration" to avgDur,
                            "minDuration" to minDur,
                            "maxDuration" to maxDur,
                            "p95Duration" to p95Dur,
                            "executions" to stageRows.size
                        ),
                        "dataPoints" to dataPoints
                    )
                }
            }

            val wrapped = mapOf("success" to true, "data" to data)
            (wrapped["_statusCode"] as? Int)?.let { rsp.status = it }
            val body = wrapped.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(body))
        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(
                GSON.toJson(
                    mapOf(
                        "success" to false,
                        "licenseRequired" to true,
                        "error" to e.message
                    )
                )
            )
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503
            rsp.writer.write(
                GSON.toJson(
                    mapOf(
                        "success" to false,
                        "error" to (e.message ?: "Service unavailable")
                    )
                )
            )
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = 500
            rsp.writer.write(
                GSON.toJson(
                    mapOf(
                        "success" to false,
                        "error" to (e.message ?: "Internal server error")
                    )
                )
            )
        }
    }

    // ------------------------------------------------------------------
    // API: Test Health Summary
    // ------------------------------------------------------------------

    fun doApiTestHealthSummary(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("tests.health_viewed")
            // The repository computes the summary by itself; no date, job or seed parameter is
            // passed from here.
            val data = TestRepository.getTestHealthSummary()
            val wrapped = mapOf("success" to true, "data" to data)
            (wrapped["_statusCode"] as? Int)?.let { rsp.status = it }
            val body = wrapped.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(body))
        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(
                GSON.toJson(
                    mapOf(
                        "success" to false,
                        "licenseRequired" to true,
                        "error" to e.message
                    )
                )
            )
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503
            rsp.writer.write(
                GSON.toJson(
                    mapOf(
                        "success" to false,
                        "error" to (e.message ?: "Service unavailable")
                    )
                )
            )
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = 500
            rsp.writer.write(
                GSON.toJson(
                    mapOf(
                        "success" to false,
                        "error" to (e.message ?: "Internal server error")
                    )
                )
            )
        }
    }

    /** Thrown when a feature requires a license; reported to the client as HTTP 402. */

    /** Returns the daily test health trend. */
    fun doApiTestHealthTrend(req: StaplerRequest, rsp: StaplerResponse) {
        // withJsonResponse supplies the headers, the "_statusCode" handling and the 402/503/500
        // mapping. The block only has to return the map to write.
        withJsonResponse(rsp) {
            ensureDb()
            val days = req.getParameter("days")?.toIntOrNull()
            val from = req.getParameter("from")
            val to = req.getParameter("to")

            // The event records the effective day count, which is 30 when days is missing or not a
            // number.
            PostHogClient.capture("tests.trend_viewed", mapOf("days" to (days ?: 30)))

            // from and to are passed as raw strings, unlike the handlers that parse them here, so
            // their format is handled by TestRepository.getTestHealthTrend.
            val data = TestRepository.getTestHealthTrend(from, to, days ?: 30)
            mapOf("success" to true, "data" to data)
        }
    }

    /** Returns per-job daily test health for the comma-separated jobs in the "jobs" parameter. */
    fun doApiTestJobTrend(req: StaplerRequest, rsp: StaplerResponse) {
        withJsonResponse(rsp) {
            ensureDb()
            val jobs = req.getParameter("jobs")
            if (jobs == null) {
                // Inside the inline block, return@withJsonResponse ends the block early with this
                // map, which withJsonResponse then writes with status 400.
                return@withJsonResponse errorMap(400, "Missing 'jobs' parameter")
            }
            val jobList = jobs.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            // A value such as "," passes the null check but leaves no names after splitting, and
            // also gets 400.
            if (jobList.isEmpty()) {
                return@withJsonResponse errorMap(400, "No jobs specified")
            }
            val from = req.getParameter("from")
            val to = req.getParameter("to")
            val days = req.getParameter("days")?.toIntOrNull() ?: 30

            val fromDate = if (from != null) LocalDate.parse(from.take(10)) else LocalDate.now().minusDays(days.toLong())
            val toDate = if (to != null) LocalDate.parse(to.take(10)) else LocalDate.now()

            val seedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
            // One bind parameter per job name
            val placeholders = jobList.indices.joinToString(",") { "?" }
            // Job names go in as bind parameters, while the dates and the seed clause are inlined;
            // the dates come from LocalDate, so only ISO date text is inlined. CAST(started_at AS
            // DATE) groups runs by calendar day. Days without suites are absent from the result.
            val sql = """
                SELECT b.job_name,
                       CAST(b.started_at AS DATE) AS d,
                       COALESCE(SUM(ts.pass_count), 0) AS passed,
                       COALESCE(SUM(ts.fail_count), 0) AS failed,
                       COALESCE(SUM(ts.skip_count), 0) AS skipped
                FROM test_suites ts
                INNER JOIN builds b ON ts.build_id = b.id
                WHERE b.job_name IN ($placeholders)
                  AND b.started_at >= '$fromDate' AND b.started_at <= '${toDate.plusDays(1)}'
                  $seedFilter
                GROUP BY b.job_name, CAST(b.started_at AS DATE)
                ORDER BY b.job_name, d
            """.trimIndent()

            val data = DatabaseManager.transaction {
                val results = linkedMapOf<String, MutableList<Map<String, Any?>>>()
                // One TextColumnType value is bound per '?', in list order, matching the
                // placeholders built from the same list above.
                exec(sql, jobList.map { TextColumnType() to it }) { rs ->
                    while (rs.next()) {
                        // total is computed here from the three sums rather than from a stored
                        // total. For 40 passed, 3 failed and 2 skipped it is 45.
                        val total = rs.getInt("passed") + rs.getInt("failed") + rs.getInt("skipped")
                        // The LinkedHashMap keeps jobs in the order the query returns them, which
                        // is by job name, and each job's list stays in date order.
                        results.getOrPut(rs.getString("job_name")) { mutableListOf() }.add(
                            mapOf(
                                "date" to rs.getString("d"),
                                "jobName" to rs.getString("job_name"),
                                "total" to total,
                                "passed" to rs.getInt("passed"),
                                "failed" to rs.getInt("failed"),
                                "skipped" to rs.getInt("skipped")
                            )
                        )
                    }
                }
                results
            }
            mapOf("success" to true, "data" to data)
        }
    }

    /** Returns the top jobs ranked by total test count. */
    fun doApiTestHealthByJob(req: StaplerRequest, rsp: StaplerResponse) {
        withJsonResponse(rsp) {
            ensureDb()

            val from = req.getParameter("from")
            val to = req.getParameter("to")
            // limit defaults to 10 and is clamped to 1..20; it is inlined into the LIMIT clause as
            // a number.
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 10).coerceIn(1, 20)
            val days = req.getParameter("days")?.toIntOrNull() ?: 30

            val fromDate = if (from != null) LocalDate.parse(from.take(10)) else LocalDate.now().minusDays(days.toLong())
            val toDate = if (to != null) LocalDate.parse(to.take(10)) else LocalDate.now()

            PostHogClient.capture("tests.health_by_job_viewed", mapOf("days" to days, "limit" to limit))

            val seedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
            // Rows are grouped by job and Jenkins instance, so the same job name on two instances
            // yields two rows. Ranking is by the summed test count, largest first.
            val sql = """
                SELECT b.job_name,
                       b.jenkins_instance_id,
                       COALESCE(SUM(ts.total_count), 0) AS total_tests,
                       COALESCE(SUM(ts.pass_count), 0) AS pass_count,
                       COALESCE(SUM(ts.fail_count), 0) AS fail_count,
                       COALESCE(SUM(ts.skip_count), 0) AS skip_count,
                       AVG(ts.duration) AS avg_dur,
                       COUNT(DISTINCT b.id) AS build_count
                FROM test_suites ts
                INNER JOIN builds b ON ts.build_id = b.id
                WHERE b.started_at >= '$fromDate' AND b.started_at <= '${toDate.plusDays(1)}'
                  $seedFilter
                GROUP BY b.job_name, b.jenkins_instance_id
                ORDER BY total_tests DESC
                LIMIT $limit
            """.trimIndent()

            val data = DatabaseManager.transaction {
                // Columns are read by position, so the getters must stay in step with the SELECT
                // list. The order is 1 job, 2 instance, 3 total, 4 passed, 5 failed, 6 skipped, 7
                // average suite duration and 8 distinct builds.
                exec(sql) { row ->
                    val rows = mutableListOf<Map<String, Any?>>()
                    while (row.next()) {
                        // JDBC's getDouble returns 0.0 for SQL NULL, so a job whose suites carry
                        // no duration shows a wallTime of 0.
                        rows.add(
                            mapOf(
                                "jobName" to row.getString(1),
                                "instanceId" to row.getString(2),
                                "total" to row.getInt(3),
                                "passed" to row.getInt(4),
                                "failed" to row.getInt(5),
                                "skipped" to row.getInt(6),
                                "wallTime" to row.getDouble(7),
                                "buildCount" to row.getInt(8)
                            )
                        )
                    }
                    // exec returns null when it produces no result set, and the elvis below turns
                    // that case into an empty list.
                    rows
                } ?: emptyList()
            }
            mapOf("success" to true, "data" to data)
        }
    }

    // =========================================================================
    // API ENDPOINTS
    // =========================================================================

    /**
     * Agents with reliability data.
     * Optionally filtered by: status, name, label
     */
    fun doApiAgents(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val status = req.getParameter("status")
            val name   = req.getParameter("name")
            val label  = req.getParameter("label")
            PostHogClient.capture("agents.viewed")
            // Only status and label filters trigger the filtered event; a name filter alone does
            // not.
            if (status != null || label != null)
                PostHogClient.capture("agents.filtered", mapOf(
                    "has_status_filter" to (status != null),
                    "has_label_filter"  to (label != null)
                ))
            // The seed instance id is handed to the repository when seed data is hidden, and null
            // otherwise, as with the builds list.
            val data = AgentRepository.getAgentsWithReliability(status, name, label,
                if (excludeSeed()) "seed.buildbutler" else null)
            val result = mapOf("success" to true, "data" to data)
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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

    /**
     * Reliability of one agent; parameters agentId (required) and days (default 30).
     */
    fun doApiAgentReliability(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("agents.reliability_viewed")
            val agentId = req.getParameter("agentId")
            // A missing agentId gives 400. days defaults to 30, has no bounds applied, and is
            // passed straight to AgentRepository.getReliability.
            val result = if (agentId == null) errorMap(400, "Missing 'agentId' parameter")
            else {
                val days = req.getParameter("days")?.toIntOrNull() ?: 30
                val data = AgentRepository.getReliability(agentId, days)
                mapOf("success" to true, "data" to data)
            }
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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

    /**
     * Queue depth trend grouped by calendar day; parameter days (default 7).
     */
    fun doApiQueueDepthTrend(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            // The queue views default to a 7-day window, shorter than the 30 days used by the
            // build and test views.
            val days = req.getParameter("days")?.toIntOrNull() ?: 7
            PostHogClient.capture("queue.trend_viewed", mapOf("days" to days))

            // The window starts at this instant minus days, not at midnight, so the first day in
            // the result usually covers only part of that day.
            val since = java.time.LocalDateTime.now().minusDays(days.toLong())
            val dayExpr  = QueueSnapshotsTable.capturedAt.castTo<String>(TextColumnType())
            val avgDepth = QueueSnapshotsTable.queueDepth.avg()
            val maxDepth = QueueSnapshotsTable.queueDepth.max()

            val result = DatabaseManager.transaction {
                val seedFilter: Op<Boolean> = if (excludeSeed()) {
                    with(SqlExpressionBuilder) { QueueSnapshotsTable.jenkinsInstanceId neq "seed.buildbutler" }
                } else Op.TRUE
                // The statement runs on the current transaction's JDBC connection, so it belongs
                // to the transaction that DatabaseManager.transaction opened.
                val conn = TransactionManager.current().connection
                val rows = mutableListOf<Map<String, Any>>()
                // The SQL uses PostgreSQL's ::numeric cast so the average can be rounded to one
                // decimal. since is inlined as ISO date-time text and compared with captured_at.
                // Days without snapshots produce no row, and days come back in order.
                val rs = conn.prepareStatement("""
                    SELECT
                        date(captured_at) AS date,
                        ROUND(AVG(queue_depth)::numeric, 1) AS avg_depth,
                        MAX(queue_depth) AS max_depth
                    FROM queue_snapshots
                    WHERE captured_at >= '${since}'
                    ${if (excludeSeed()) "AND jenkins_instance_id != 'seed.buildbutler'" else ""}
                    GROUP BY date(captured_at)
                    ORDER BY date(captured_at)
                    """.trimIndent(), false).executeQuery()
                while (rs.next()) {
                    // avgDepth is the day's average queue_depth rounded to one decimal, and
                    // maxDepth is the largest depth sampled that day.
                    rows.add(mapOf(
                        "date"     to rs.getString("date"),
                        "avgDepth" to rs.getDouble("avg_depth"),
                        "maxDepth" to rs.getInt("max_depth")
                    ))
                }
                rows
            }
            val response = mapOf("success" to true, "data" to result)
            (response["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(response.filterKeys { it != "_statusCode" }))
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

    // ── API endpoints ──────────────────────────────────────────────────────────

    @Suppress("unused")
    fun doApiQueueTopJobs(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()

            PostHogClient.capture("queue.top_jobs_viewed")

            val days = req.getParameter("days")?.toIntOrNull() ?: 7
            // limit defaults to 10 and is clamped to 1..100.
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 10).coerceIn(1, 100)

            val fromParam = req.getParameter("from")
            val toParam = req.getParameter("to")

            // from is cut to its date and starts at midnight. Without it, the window starts days
            // before this instant, with no rounding to midnight.
            val since = if (fromParam != null) {
                java.time.LocalDateTime.parse(fromParam.take(10) + "T00:00:00")
            } else {
                java.time.LocalDateTime.now().minusDays(days.toLong())
            }
            // to ends at 23:59:59 of its date. Without it, the window has no upper bound.
            val until = if (toParam != null) {
                java.time.LocalDateTime.parse(toParam.take(10) + "T23:59:59")
            } else null

            val data = DatabaseManager.transaction {
                // The wait column is cast to LongColumnType before summing, so Exposed reads the
                // total back as a Long.
                val totalWait = QueueItemsTable.waitDurationMs.castTo<Long>(LongColumnType()).sum()
                val itemCount = QueueItemsTable.id.count()
                val avgWait = QueueItemsTable.waitDurationMs.avg()
                val maxWait = QueueItemsTable.waitDurationMs.max()

                // The seed filter tests the snapshot's instance id, which is why queue items are
                // joined to their snapshot below.
                val seedFilter = if (excludeSeed()) SqlExpressionBuilder.run { QueueSnapshotsTable.jenkinsInstanceId neq "seed.buildbutler" } else Op.TRUE
                val untilFilter = if (until != null) SqlExpressionBuilder.run { QueueItemsTable.capturedAt lessEq until } else Op.TRUE

                // Items are grouped per job and sorted by total wait, longest first. count is the
                // number of queue items for the job in the window. Null aggregates are replaced by
                // zero in the result map.
                QueueItemsTable
                    .innerJoin(
                        QueueSnapshotsTable,
                        { QueueItemsTable.snapshotId },
                        { QueueSnapshotsTable.id }
                    )
                    .select(
                        QueueItemsTable.jobName,
                        totalWait,
                        itemCount,
                        avgWait,
                        maxWait
                    )
                    .where {
                        (QueueItemsTable.capturedAt greaterEq since) and
                        (untilFilter) and
                        (seedFilter)
                    }
                    .groupBy(QueueItemsTable.jobName)
                    .orderBy(totalWait, SortOrder.DESC)
                    .limit(limit)
                    .map { row ->
                        mapOf(
                            "jobName" to row[QueueItemsTable.jobName],
                            "totalWaitMs" to (row[totalWait] ?: 0L),
                            "count" to (row[itemCount]).toLong(),
                            "avgWaitMs" to (row[avgWait]?.toDouble() ?: 0.0),
                            "maxWaitMs" to (row[maxWait] ?: 0)
                        )
                    }
            }
            val result = mapOf("success" to true, "data" to data)
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            val output = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(output))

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

    // ─── API: Queue top labels ────────────────────────────────────────────────

    fun doApiQueueTopLabels(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("queue.top_labels_viewed")
            val days = req.getParameter("days")?.toIntOrNull() ?: 7
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 10)
                .coerceIn(1, 100)
            val fromParam = req.getParameter("from")
            val toParam = req.getParameter("to")
            // Same window rules as doApiQueueTopJobs: from starts at midnight of its date, to ends
            // at 23:59:59, and without from the window starts days before now.
            val since = fromParam?.let { LocalDateTime.parse(it.take(10) + "T00:00:00") }
                ?: LocalDateTime.now().minusDays(days.toLong())
            val until = toParam?.let { LocalDateTime.parse(it.take(10) + "T23:59:59") }

            val data = DatabaseManager.transaction {
                val totalWait = QueueItemsTable.waitDurationMs.castTo<Long>(LongColumnType()).sum()
                val itemCount = QueueItemsTable.id.count()
                val avgWait = QueueItemsTable.waitDurationMs.avg()
                val maxWait = QueueItemsTable.waitDurationMs.max()
                // Items are grouped by assigned label. All items without a label form a single
                // group, reported under the label "(none)".
                val labelExpr = QueueItemsTable.assignedLabel

                // Op.TRUE stands in for a filter that doesn't apply
                val seedFilter = if (excludeSeed()) {
                    with(SqlExpressionBuilder) { QueueSnapshotsTable.jenkinsInstanceId neq "seed.buildbutler" }
                } else Op.TRUE
                val untilFilter = if (until != null) {
                    with(SqlExpressionBuilder) { QueueItemsTable.capturedAt lessEq until }
                } else Op.TRUE

                // The join columns and the WHERE condition come from closure objects. The
                // condition receives since, untilFilter and seedFilter, where Op.TRUE stands for
                // an absent bound or a shown seed.
                QueueItemsTable
                    .innerJoin(
                        QueueSnapshotsTable,
                        DashboardRootActionDoApiQueueTopLabelsDataClosure1x1x1,
                        DashboardRootActionDoApiQueueTopLabelsDataClosure1x1x2
                    )
                    .select(labelExpr, totalWait, itemCount, avgWait, maxWait)
                    .where(DashboardRootActionDoApiQueueTopLabelsDataClosure1x1x3(since, untilFilter, seedFilter))
                    .groupBy(labelExpr)
                    .orderBy(totalWait, SortOrder.DESC)
                    .limit(limit)
                    .map { row ->
                        mapOf(
                            "label" to (row[labelExpr] ?: "(none)"),
                            "totalWaitMs" to (row[totalWait] ?: 0L),
                            "count" to row[itemCount],
                            "avgWaitMs" to (row[avgWait]?.toDouble() ?: 0.0),
                            "maxWaitMs" to (row[maxWait] ?: 0)
                        )
                    }
            }
            val resp = mapOf("success" to true, "data" to data)
            val statusCode = resp["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            rsp.writer.write(GSON.toJson(resp.filterKeys { it != "_statusCode" }))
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

    // ─── API: Flaky tests ─────────────────────────────────────────────────────

    fun doApiFlakyTests(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            // limit defaults to 100 and is clamped to 1..500. days only sets the start when from
            // is missing.
            val limit = (req.getParameter("limit")?.toIntOrNull() ?: 100).coerceIn(1, 500)
            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            // These fixed thresholds are inlined into the SQL. At most the latest 30 runs of each
            // test are judged, and a test qualifies with at least 5 status changes or a pass rate
            // under 80%.
            val windowSize = 30
            val transitionThreshold = 5
            val reliabilityThreshold = 0.8
            PostHogClient.capture("flaky_tests.viewed", mapOf("days" to days))

            val fromParam = req.getParameter("from")
            val toParam = req.getParameter("to")
            // The parameters are parsed as ISO dates, so only the formatted date reaches the SQL string literals
            val since = if (fromParam != null) "${LocalDate.parse(fromParam.take(10))}T00:00:00" else LocalDateTime.now().minusDays(days.toLong()).toString()
            // to includes its whole day up to 23:59:59.999; without to there is no upper bound.
            val toFilter = if (toParam != null) "AND b.started_at <= '${LocalDate.parse(toParam.take(10))}T23:59:59.999'" else ""
            val mainSeedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
            // LAG gives each run the previous status of the same job, class and test in start
            // order. ROW_NUMBER numbers runs newest first. LAG is computed before the 30-run
            // window is cut, so the oldest kept run still compares with an older run inside the
            // date range. FILTER, BOOL_OR and ::int are PostgreSQL syntax.
            val sql = """
                    WITH with_lag AS (
                        SELECT
                            b.job_name,
                            tc.class_name,
                            tc.test_name,
                            tc.status,
                            LAG(tc.status) OVER (
                                PARTITION BY b.job_name, tc.class_name, tc.test_name
                                ORDER BY b.started_at
                            ) AS prev_status,
                            ROW_NUMBER() OVER (
                                PARTITION BY b.job_name, tc.class_name, tc.test_name
                                ORDER BY b.started_at DESC
                            ) AS rn
                        FROM test_cases tc
                        INNER JOIN builds b ON b.id = tc.build_id
                        WHERE b.started_at >= '$since'
                            $toFilter
                            $mainSeedFilter
                            AND b.is_archived = false
                    ),
                    windowed AS (
                        SELECT * FROM with_lag WHERE rn <= $windowSize
                    )
                    SELECT
                        job_name,
                        class_name,
                        test_name,
                        COUNT(*)::int AS total_runs,
                        COUNT(*) FILTER (WHERE status = 'PASSED')::int AS passed_runs,
                        COUNT(*) FILTER (WHERE status = 'FAILED')::int AS failed_runs,
                        COUNT(*) FILTER (WHERE prev_status IS NOT NULL AND status <> prev_status)::int AS transition_count,
                        MAX(CASE WHEN rn = 1 THEN status END) AS last_status,
                        MAX(CASE WHEN rn = 2 THEN status END) AS prev_recent_status,
                        BOOL_OR(status = 'FAILED' AND prev_status = 'PASSED') AS has_pass_to_fail,
                        BOOL_OR(status = 'PASSED' AND prev_status = 'FAILED') AS has_fail_to_pass
                    FROM windowed
                    GROUP BY job_name, class_name, test_name
                    HAVING COUNT(*) FILTER (WHERE status = 'PASSED') > 0
                       AND COUNT(*) FILTER (WHERE status = 'FAILED') > 0
                       AND (
                         COUNT(*) FILTER (WHERE prev_status IS NOT NULL AND status <> prev_status) >= $transitionThreshold
                         OR (COUNT(*) FILTER (WHERE status = 'PASSED')::float / NULLIF(COUNT(*), 0)) < $reliabilityThreshold
                       )
                    ORDER BY COUNT(*) FILTER (WHERE status = 'FAILED')::float / COUNT(*) DESC
                    LIMIT $limit
            """.trimIndent()
            // A test qualifies only with at least one pass and one failure. Ten runs with 7
            // passes, 3 failures and 4 changes have a pass rate of 0.7 and are listed. Twenty runs
            // with 18 passes, 2 isolated failures and 4 changes have 0.9 and are not. ERROR or
            // SKIPPED runs add to total and changes but not to passes or failures. Results are
            // ordered by failure share, highest first.
            val data = DatabaseManager.transaction(DashboardRootActionDoApiFlakyTestsDataClosure1x1(sql))
            val resp = mapOf("success" to true, "data" to data)
            val statusCode = resp["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            rsp.writer.write(GSON.toJson(resp.filterKeys { it != "_statusCode" }))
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

    fun doApiFlakyTestsTrend(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            // days only matters when from is missing; the window then starts that many days before
            // now.
            val rangeDays = req.getParameter("days")?.toIntOrNull() ?: 30
            val fromParam = req.getParameter("from")
            val toParam = req.getParameter("to")

            // Dates are parsed first so only ISO dates end up in the SQL text
            val fromDateStr = if (fromParam != null) "${LocalDate.parse(fromParam)}T00:00:00" else LocalDateTime.now().minusDays(rangeDays.toLong()).toString()
            val toDateClause = if (toParam != null) "AND b.started_at <= '${LocalDate.parse(toParam)}T23:59:59.999'" else ""
            val seedClause = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
            // A test counts on a day when any of its runs that day flipped between PASSED and
            // FAILED against its previous run. COUNT DISTINCT over job::class::test counts each
            // test once per day. LAG only sees runs inside the window, so the first run in range
            // never counts. Days with runs but no flips show 0.
            val sql = """
                WITH with_lag AS (
                    SELECT
                        b.started_at::date AS dt,
                        b.job_name,
                        tc.class_name,
                        tc.test_name,
                        tc.status,
                        LAG(tc.status) OVER (
                            PARTITION BY b.job_name, tc.class_name, tc.test_name
                            ORDER BY b.started_at
                        ) AS prev_status
                    FROM test_cases tc
                    INNER JOIN builds b ON b.id = tc.build_id
                    WHERE b.started_at >= '${fromDateStr}'
                        ${toDateClause}
                        ${seedClause}
                        AND b.is_archived = false
                )
                SELECT
                    dt AS date,
                    COUNT(DISTINCT CASE
                        WHEN (status = 'FAILED' AND prev_status = 'PASSED')
                          OR (status = 'PASSED' AND prev_status = 'FAILED')
                        THEN job_name || '::' || class_name || '::' || test_name
                    END)::int AS flaky_count
                FROM with_lag
                GROUP BY dt
                ORDER BY dt
            """.trimIndent()
            val result = DatabaseManager.transaction(DashboardRootActionDoApiFlakyTestsTrendDataClosure1x1(sql))
            // This handler writes the map directly, without the "_statusCode" step, because it
            // never builds an error map.
            rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to result)))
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

    fun doApiFlakyTestHistory(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            // run is a labelled block: each missing parameter leaves it early with a 400 map, and
            // otherwise the map at its end becomes the result.
            val result = run {
                val jobName = req.getParameter("jobName")
                    ?: return@run errorMap(400, "Missing 'jobName' parameter")
                val className = req.getParameter("className")
                    ?: return@run errorMap(400, "Missing 'className' parameter")
                val testName = req.getParameter("testName")
                    ?: return@run errorMap(400, "Missing 'testName' parameter")

                // The seed clause is raw SQL on the alias b. It is handed to the closure together
                // with the three names, which are not inlined here.
                val seedClause = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
                val rows = DatabaseManager.transaction(
                    DashboardRootActionDoApiFlakyTestHistoryDataClosure1x1(jobName, className, testName, seedClause)
                )
                mapOf("success" to true, "data" to rows)
            }
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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

    fun doApiFlakyTestsByDate(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val result = run {
                // date is required and is parsed by LocalDate.parse while the SQL is built, so it
                // must be a bare ISO date. Any other text throws and ends in 500.
                val dateStr = req.getParameter("date")
                    ?: return@run errorMap(400, "Missing 'date' parameter")

                val seedClause = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
                // Here LAG runs over every non-archived run with no date bound, so a test's first
                // run on the requested day still compares with its last run on an earlier day.
                // Each flip is its own row, so a test that flips twice that day appears twice, and
                // rows come back newest first.
                val sql = """
                    WITH with_lag AS (
                        SELECT
                            b.started_at::date AS dt,
                            b.job_name,
                            b.build_number,
                            b.id AS build_id,
                            b.started_at,
                            tc.class_name,
                            tc.test_name,
                            tc.status,
                            tc.error_message,
                            tc.duration,
                            LAG(tc.status) OVER (
                                PARTITION BY b.job_name, tc.class_name, tc.test_name
                                ORDER BY b.started_at
                            ) AS prev_status
                        FROM test_cases tc
                        INNER JOIN builds b ON b.id = tc.build_id
                        WHERE b.is_archived = false
                            ${seedClause}
                    )
                    SELECT
                        job_name,
                        class_name,
                        test_name,
                        status,
                        prev_status,
                        error_message,
                        build_number,
                        build_id,
                        started_at,
                        duration
                    FROM with_lag
                    WHERE dt = '${LocalDate.parse(dateStr)}'::date
                        AND prev_status IS NOT NULL
                        AND (
                            (status = 'FAILED' AND prev_status = 'PASSED')
                            OR (status = 'PASSED' AND prev_status = 'FAILED')
                        )
                    ORDER BY started_at DESC
                """.trimIndent()
                val rows = DatabaseManager.transaction(DashboardRootActionDoApiFlakyTestsByDateDataClosure1x1(sql))
                mapOf("success" to true, "data" to rows)
            }
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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

    fun doApiTestHistory(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            // has_pattern is recorded before validation, so requests that end in 400 are counted
            // as well.
            PostHogClient.capture("tests.history_searched", mapOf(
                "has_pattern" to (req.getParameter("pattern") != null)
            ))
            val result = run {
                val pattern = req.getParameter("pattern")
                    ?: return@run errorMap(400, "Missing 'pattern' parameter")
                // limit defaults to 100 and is clamped to 1..500. How the pattern is matched is up
                // to TestRepository.getTestHistory.
                val limit = (req.getParameter("limit")?.toIntOrNull() ?: 100).coerceIn(1, 500)

                val rows = TestRepository.getTestHistory(pattern, limit)

                mapOf("success" to true, "data" to rows)
            }
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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

    /**
     * Paginated aggregated test history.
     * Query params: page, pageSize, sortField, sortDir, testName, className, jobName, status, tag
     */
    fun doApiTestHistoryList(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            // page is at least 1, so OFFSET is never negative; page 3 with pageSize 25 gives
            // OFFSET 50. pageSize defaults to 25 and is clamped to 1..100.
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

            val seedCond = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""

            // Filter values are inlined into SQL string literals, so single quotes are doubled
            val baseConditions = mutableListOf<String>()
            if (filterTestName != null) {
                val safe = filterTestName!!.replace("'", "''")
                // ILIKE with % on both sides makes each text filter a case-insensitive substring
                // match: "login" matches "testLoginFails".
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
                // The tag filter uses ~*, PostgreSQL's case-insensitive regular-expression match,
                // so the value works as a pattern. "smoke" also matches a tag "smoke-fast".
                baseConditions.add("EXISTS (SELECT 1 FROM test_tags tt WHERE tt.class_name = tc.class_name AND tt.test_name = tc.test_name AND tt.tag ~* '$safe')")
            }

            // The status value is compared case-insensitively, and only the four known statuses
            // add a HAVING clause; any other value, or none, applies no status filter. The test is
            // on the latest run (rn = 1), so FAILED lists tests whose most recent run failed.
            val statusHaving = when (filterStatus?.uppercase()) {
                "PASSED", "FAILED", "SKIPPED", "ERROR" -> {
                    val s = filterStatus!!.uppercase()
                    "HAVING MAX(CASE WHEN rn = 1 THEN status END) = '$s'"
                }
                else -> ""
            }
            val whereClause = if (baseConditions.isNotEmpty()) "AND " + baseConditions.joinToString(" AND ") else ""

            // Sort keys map to fixed column names, and an unknown sortField falls back to
            // test_name. Any sortDir other than desc sorts ascending, so only these literals reach
            // ORDER BY. NULLS LAST keeps tests without a value at the end in both directions.
            val sortColumn = when (sortField) {
                "totalRuns" -> "total_runs"
                "passRate" -> "pass_rate"
                "testName" -> "test_name"
                "lastStatus" -> "last_status"
                else -> "test_name"
            }
            val sortDirection = if (sortDir.equals("desc", ignoreCase = true)) "DESC" else "ASC"

            // The count query repeats the data query's filters, ranking and HAVING, so the total
            // counts exactly the groups that the pages list.
            val countSql = """
                    SELECT COUNT(*) AS cnt FROM (
                        SELECT class_name, test_name FROM (
                        SELECT tc.class_name, tc.test_name, tc.status,
                            ROW_NUMBER() OVER (PARTITION BY tc.class_name, tc.test_name ORDER BY b.started_at DESC) AS rn
                        FROM test_cases tc
                        INNER JOIN builds b ON b.id = tc.build_id
                        WHERE b.is_archived = false $seedCond $whereClause
                        ) ranked
                        GROUP BY class_name, test_name
                        $statusHaving
                    ) sub
                """.trimIndent()

            // Runs are grouped by class and test name across all jobs, so the last_* values come
            // from the newest run in any job. pass_rate is a percentage with one decimal: 6 passes
            // in 8 runs gives 75.0. tags is a comma-joined list, or null when the test has none.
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

            // Both queries run in one transaction. The returned map's "data" and "pagination"
            // entries are copied into the response as they are.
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
                // limit defaults to 30 and is clamped to 1..100. The event is sent only after both
                // names are present.
                val limit = (req.getParameter("limit")?.toIntOrNull() ?: 30).coerceIn(1, 100)

                PostHogClient.capture("tests.history_detail_viewed")

                val seedCond = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""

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
            // Permission is checked before ensureDb, so a caller without ADMINISTER is stopped
            // before any database setup or body parsing.
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            // The body is read whole as JSON. getString throws JSONException when a key is
            // missing, which falls to the generic handler and gives 500.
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

    @POST
    fun doApiTestTagRemove(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()

            val body = req.reader.readText()
            val json = JSONObject.fromObject(body)
            val className = json.getString("className")
            val testName = json.getString("testName")
            val tag = json.getString("tag")

            TriageRepository.removeTestTag(className, testName, tag)
            val result = mapOf("success" to true)
            // A "_statusCode" entry sets the HTTP status and is left out of the body
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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

    fun doApiTestTagsList(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()

            // The lookup takes no parameters, so a single closure object is passed to the
            // transaction instead of a new instance.
            val tags = DatabaseManager.transaction(DashboardRootActionDoApiTestTagsListTagsClosure1x1)
            val result = mapOf("success" to true, "data" to tags)
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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

    fun doApiEmailRules(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            PostHogClient.capture("notifications.email_rules_viewed")

            // The rules query needs no parameters and returns the full list, with no paging or
            // filtering.
            val data = DatabaseManager.transaction(DashboardRootActionDoApiEmailRulesDataClosure1x1)
            val result = mapOf("success" to true, "data" to data)
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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
    fun doApiEmailRuleCreate(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            // The creation event is captured before the permission check, so it is recorded even
            // for callers who are then refused. The update, delete and test handlers below do the
            // same.
            PostHogClient.capture("notifications.email_rule_created")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()

            val body = req.reader.readText()
            val json = JSONObject.fromObject(body)

            // The id is generated here and returned to the client. The closure receives it with
            // the parsed body, the action itself and the creation time.
            val id = UUID.randomUUID().toString()
            // LocalDateTime.now() carries no zone, so the stored time reflects the server's local
            // clock.
            val now = LocalDateTime.now()

            DatabaseManager.transaction(DashboardRootActionDoApiEmailRuleCreateClosure1x1(id, json, this, now))

            val result = mapOf("success" to true, "data" to mapOf("id" to id))
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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
    fun doApiEmailRuleUpdate(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            PostHogClient.capture("notifications.email_rule_updated")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()

            val body = req.reader.readText()
            val json = JSONObject.fromObject(body)
            // id is required in the body: a missing key throws JSONException and ends in 500,
            // while an unknown id updates 0 rows and gets 404.
            val id = json.getString("id")

            val updated = DatabaseManager.transaction(DashboardRootActionDoApiEmailRuleUpdateUpdatedClosure1x1(id, json))

            val result = if (updated == 0) {
                errorMap(404, "Email rule not found")
            } else {
                mapOf("success" to true)
            }
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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

    /**
     * Deletes an email rule.
     * Body (JSON): { id: "..." }
     */
    @POST
    fun doApiEmailRuleDelete(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("notifications.email_rule_deleted")
            val jenkins = Jenkins.get()
            jenkins.checkPermission(Jenkins.ADMINISTER)
            ensureDb()

            val body = JSONObject.fromObject(req.reader.readText())
            val id = body.getString("id")

            // The closure returns the number of deleted rows; 0 means no rule had that id.
            val deleted = DatabaseManager.transaction(DashboardRootActionDoApiEmailRuleDeleteDeletedClosure1x1(id))

            val result = if (deleted == 0) {
                errorMap(404, "Email rule not found")
            } else {
                mapOf("success" to true)
            }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val responseBody = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(responseBody))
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
     * Body (JSON): { id: "..." }
     * Sends a test email for the given rule.
     */
    @POST
    fun doApiEmailRuleTest(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("notifications.email_rule_tested")
            val jenkins = Jenkins.get()
            jenkins.checkPermission(Jenkins.ADMINISTER)
            ensureDb()

            val body = JSONObject.fromObject(req.reader.readText())
            val id = body.getString("id")

            // A null row means no rule with that id, which is answered 404 before any recipient or
            // SMTP check.
            val row = DatabaseManager.transaction(DashboardRootActionDoApiEmailRuleTestRuleClosure1x1(id))

            val result = if (row == null) {
                errorMap(404, "Email rule not found")
            } else {
                val recipientsJson = row[EmailRulesTable.recipients]
                // Recipients are first read as a JSON array of strings. Text that is not such an
                // array, such as "one, two", makes Gson throw and is split on commas instead.
                // Blank entries are dropped either way.
                val recipientList: List<String> = try {
                    val type = DashboardRootActionDoApiEmailRuleTestRecipientListTypeClosure1x1().type
                    Gson().fromJson<List<String>>(recipientsJson, type)
                        .filter { it.isNotBlank() }
                } catch (e: Exception) {
                    recipientsJson.split(",").map { it.trim() }.filter { it.isNotBlank() }
                }

                // An empty recipient list gives 400 before any SMTP setting is looked at.
                if (recipientList.isEmpty()) {
                    errorMap(400, "No recipients configured for this rule")
                } else {
                    val cfg = config()
                    val smtpHost = cfg.smtpHost
                    // Only the host is checked. Port, TLS and credentials are taken from the
                    // configuration as they are.
                    if (smtpHost.isBlank()) {
                        errorMap(400, "SMTP is not configured")
                    } else run {
                        val ruleFrom = row[EmailRulesTable.fromAddress]
                        // The rule's own sender is used when set; a blank one falls back to the
                        // configured default sender.
                        val fromAddress = ruleFrom.ifBlank { cfg.emailFromAddress }

                        val subject = TestEmailTemplate.generateSubject()
                        val htmlBody = TestEmailTemplate.generateHtml()

                        val emailNotifier = EmailNotifier()
                        // A send that throws ends the block at once with 400 and the message cut
                        // to 200 characters, so no history entry is written for it. A send that
                        // returns false is still logged below and answered 500.
                        val success = try {
                            emailNotifier.sendEmail(
                                smtpHost = smtpHost,
                                smtpPort = cfg.smtpPort,
                                smtpTls = cfg.smtpTls,
                                smtpUsername = cfg.smtpUsername,
                                smtpPassword = cfg.getSmtpPasswordValue(),
                                fromAddress = fromAddress,
                                recipients = recipientList,
                                subject = "[TEST] $subject",
                                htmlBody = htmlBody
                            )
                        } catch (e: Exception) {
                            LOGGER.log(Level.WARNING, "Test email failed", e)
                            return@run errorMap(400, "Email send failed: ${e.message?.take(200) ?: "Unknown error"}")
                        }

                        // Log test email to history
                        DatabaseManager.transaction(
                            DashboardRootActionDoApiEmailRuleTestClosure1x1(id, recipientsJson, subject, success)
                        )

                        // The history entry records the subject without the "[TEST]" prefix the
                        // sent email carried, together with the success flag. It is written before
                        // this branch decides between 500 and success.
                        if (!success) {
                            errorMap(500, "Failed to send test email — check SMTP configuration")
                        } else {
                            mapOf(
                                "success" to true,
                                "data" to mapOf("message" to "Test email sent to ${recipientList.size} recipient(s)")
                            )
                        }
                    }
                }
            }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val responseBody = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(responseBody))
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
     * Lists email log entries.
     * Query params: page, pageSize (1-200), ruleId, status
     */
    fun doApiEmailLogs(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("notifications.email_logs_viewed")
            // page is passed as given; pageSize defaults to 20 and is clamped to 1..200. ruleId
            // and status may each be null.
            val page = req.getParameter("page")?.toIntOrNull() ?: 1
            val pageSize = (req.getParameter("pageSize")?.toIntOrNull() ?: 20).coerceIn(1, 200)
            val ruleId = req.getParameter("ruleId")
            val status = req.getParameter("status")

            // The closure returns a pair whose first element is the page of log rows and whose
            // second is the total, which feeds totalPages below.
            val fetchData = DatabaseManager.transaction(
                DashboardRootActionDoApiEmailLogsClosure1x1(ruleId, status, page, pageSize)
            )

            val result = mapOf(
                "success" to true,
                "data" to fetchData.first,
                "pagination" to mapOf(
                    "page" to page,
                    "pageSize" to pageSize,
                    "total" to fetchData.second,
                    "totalPages" to ((fetchData.second + pageSize - 1) / pageSize)
                )
            )

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val responseBody = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(responseBody))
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

    // ---- Notifications: Slack ----

    fun doApiSlackLogs(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("notifications.slack_logs_viewed")
            val page = req.getParameter("page")?.toIntOrNull() ?: 1
            val pageSize = (req.getParameter("pageSize")?.toIntOrNull() ?: 20).coerceIn(1, 200)
            val statusFilter = req.getParameter("status")
            // The closure's pair is split into the page of rows and the total. totalPages is the
            // usual ceiling division, done in Long arithmetic.
            val (logs, total) = DatabaseManager.transaction(
                DashboardRootActionDoApiSlackLogsClosure1x1(statusFilter, page, pageSize)
            )
            val result = mapOf(
                "success" to true,
                "data" to logs,
                "pagination" to mapOf(
                    "page" to page,
                    "pageSize" to pageSize,
                    "total" to total,
                    "totalPages" to ((total + pageSize - 1).toLong() / pageSize)
                )
            )
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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
    fun doApiSlackTest(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("notifications.slack_tested")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            // No ensureDb here: the Slack test needs neither the database nor a license, only
            // ADMINISTER and a configured webhook URL.
            val cfg = config()
            val webhookUrl = cfg.getSlackWebhookUrlValue()
            val result = if (webhookUrl.isBlank()) {
                errorMap(400, "Slack webhook URL is not configured")
            } else {
                // The payload is fixed JSON with a single text field, independent of any build.
                val json = """{"text":"Build Butler Local - test message sent successfully!"}"""
                val request = Request.Builder()
                    .url(webhookUrl)
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .build()
                try {
                    // use closes the response once its status is read. A non-2xx reply becomes 502
                    // with Slack's status code, and a network error or timeout becomes 502 with
                    // the exception message.
                    HTTP_CLIENT.newCall(request).execute().use { resp ->
                        if (resp.isSuccessful) {
                            mapOf("success" to true, "message" to "Test message sent to Slack")
                        } else {
                            errorMap(502, "Slack returned HTTP ${resp.code}")
                        }
                    }
                } catch (e: Exception) {
                    LOGGER.log(Level.WARNING, "Slack test message failed", e)
                    errorMap(502, "Slack error: ${e.message}")
                }
            }
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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

    fun doApiBuildTriageNote(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("triage.build_note_viewed")
            val buildId = req.getParameter("buildId")
            val result = if (buildId == null) {
                errorMap(400, "Missing 'buildId' parameter")
            } else {
                // If the repository returns null for a build without a note, it is written as JSON
                // null with status 200, because GSON keeps nulls.
                val note = TriageRepository.getBuildTriageNote(buildId)
                mapOf("success" to true, "data" to note)
            }
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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
    fun doApiBuildTriageNoteSave(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("triage.build_note_saved")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val buildId = body.getString("buildId")
            val notes = body.getString("notes")
            // A userId in the body is used first. Otherwise the current Jenkins user's name is
            // used, and "unknown" as a last resort. resolveUserId then maps that name to the
            // stored user id.
            val jenkinsUser = body.optString("userId", Jenkins.getAuthentication2().name ?: "unknown")

            val resolvedUserId = TriageRepository.resolveUserId(jenkinsUser)
            val now = LocalDateTime.now()
            // The note is written in one transaction with the resolved user and the current local
            // time.
            DatabaseManager.transaction(
                DashboardRootActionDoApiBuildTriageNoteSaveClosure1x1(buildId, notes, resolvedUserId, now)
            )

            val result: Map<String, Any> = mapOf("success" to true)
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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

    // --- API: Build Triage Delete ---

    /**
     * Delete a build triage note.
     * Body: { buildId }
     */
    @POST
    @Suppress("unused")
    fun doApiBuildTriageNoteDelete(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("triage.build_note_deleted")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = req.reader.readText()
            val json = JSONObject.fromObject(body)
            val buildId = json.getString("buildId")
            // The closure returns the number of deleted notes; 0 gives 404.
            val deleted = DatabaseManager.transaction(DashboardRootActionDoApiBuildTriageNoteDeleteDeletedClosure1x1(buildId))
            val result = if (deleted == 0) errorMap(404, "Triage note not found")
            else mapOf("success" to true)
            // A "_statusCode" entry sets the HTTP status and is not sent to the client
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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

    // --- Test Triage Notes ---

    /**
     * Get all test triage notes.
     */
    @Suppress("unused")
    fun doApiTestTriageNotes(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            // Every test triage note is returned, with no filtering, paging or seed exclusion.
            val notes = TriageRepository.getAllTestTriageNotes()
            val result = mapOf("success" to true, "data" to notes)
            // A "_statusCode" entry sets the HTTP status and is not sent to the client
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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

    /**
     * Save a test triage note (upsert).
     * Body: { buildId, className, testName, notes, userId }
     */
    @POST
    @Suppress("unused")
    fun doApiTestTriageNoteSave(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("triage.test_note_saved")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = req.reader.readText()
            val json = JSONObject.fromObject(body)
            val buildId = json.getString("buildId")
            val className = json.getString("className")
            val testName = json.getString("testName")
            val notes = json.getString("notes")
            val jenkinsUser = json.optString("userId", Jenkins.getAuthentication2().name ?: "unknown")
            val userId = TriageRepository.resolveUserId(jenkinsUser) // Resolve Jenkins username → internal user id
            TriageRepository.upsertTestTriageNote(buildId, className, testName, notes, userId)
            val result = mapOf("success" to true)
            // A "_statusCode" entry sets the HTTP status and is not sent to the client
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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

    /**
     * Delete a test triage note.
     * Body: { id }
     */
    @POST
    @Suppress("unused")
    fun doApiTestTriageNoteDelete(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("triage.test_note_deleted")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = req.reader.readText()
            val json = JSONObject.fromObject(body)
            val id = json.getString("id")
            // The repository reports the deletion as a Boolean rather than a row count; false
            // gives 404.
            val deleted = TriageRepository.deleteTestTriageNote(id)
            val result = if (!deleted) errorMap(404, "Test triage note not found")
            else mapOf("success" to true)
            // A "_statusCode" entry sets the HTTP status and is not sent to the client
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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

    /**
     * Unlink a Jira ticket from specific test triage notes (by class::test keys).
     * Body: { buildId, jiraKey, tests: ["class::test", ...] }
     */
    @POST
    @Suppress("unused")
    fun doApiUnlinkJiraFromTests(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = req.reader.readText()
            val json = JSONObject.fromObject(body)
            val buildId = json.getString("buildId")
            val jiraKey = json.getString("jiraKey")
            // tests must be a JSON array, or getJSONArray throws and the request ends in 500. Each
            // element is turned into text with toString.
            val tests = json.getJSONArray("tests").map { it.toString() }
            tests.forEach { testKey ->
                val parts = testKey.split("::", limit = 2)
                if (parts.size == 2) TriageRepository.unlinkJiraFromTestNote(buildId, parts[0], parts[1], jiraKey)
            }
            // unlinked reports how many keys were received, including skipped ones, not how many
            // notes actually changed.
            val result = mapOf("success" to true, "unlinked" to tests.size)
            // A "_statusCode" entry sets the HTTP status and is not sent to the client
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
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

    // -----------------------------------------------------------------------
    // Settings API
    // -----------------------------------------------------------------------

    fun doApiJiraSettings(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        // No ensureDb here, so the settings can be read without a license or database. The token
        // itself is never returned, only whether one is set.
        try {
            PostHogClient.capture("jira.settings_viewed")
            val cfg = config()
            val baseUrl  = cfg.jiraBaseUrl
            // Blank URL and email values are sent as null through takeIf, and the null-keeping
            // Gson still writes their keys.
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

            // Incomplete Jira configuration is answered as success with an empty map rather than
            // an error status, and no request is made.
            if (baseUrl.isBlank() || email.isBlank() || apiToken.isBlank()) {
                rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to emptyMap<String, String>())))
                return
            }

            // Keys can come via GET ?keys=PROJ-1,PROJ-2 or POST body {"keys":[...]}
            val keysParam = req.getParameter("keys")
            // A non-blank keys parameter wins. Otherwise the body is parsed, and any failure
            // there, including an empty body, leaves no keys.
            val keys: List<String> = when {
                !keysParam.isNullOrBlank() -> keysParam.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                else -> {
                    try {
                        val body = JSONObject.fromObject(req.reader.readText())
                        val arr  = body.getJSONArray("keys")
                        (0 until arr.size).map { arr.getString(it) }
                    } catch (_: Exception) { emptyList() }
                }
            }

            // With no keys the Jira call is skipped and an empty map is returned.
            if (keys.isEmpty()) {
                rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to emptyMap<String, String>())))
                return
            }

            // JQL IN clause
            val jql = "key in (${keys.joinToString(", ", transform = DashboardRootActionDoApiJiraStatusesJqlClosure1x1)})"

            // The search is sent as a POST to the search endpoint under the trimmed base URL. Each
            // key in the JQL was first passed through
            // DashboardRootActionDoApiJiraStatusesJqlClosure1x1.
            val url        = "$baseUrl/rest/api/3/search/jql"
            // Credentials.basic builds the Authorization header value from the account email and
            // the API token.
            val credential = Credentials.basic(email, apiToken)

            // maxResults equals the number of keys, enough for one issue per key, and only the
            // status field is requested.
            val bodyJson = GSON.toJson(mapOf("jql" to jql, "fields" to listOf("status"), "maxResults" to keys.size))
            val httpRequest = Request.Builder()
                .url(url)
                .header("Authorization", credential)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .post(bodyJson.toRequestBody("application/json".toMediaType()))
                .build()

            // A non-2xx reply or an exception yields an empty map, and the endpoint still answers
            // success; such failures only show in the log.
            val statuses: Map<String, String> = try {
                HTTP_CLIENT.newCall(httpRequest).execute().use { response ->
                    if (!response.isSuccessful) {
                        LOGGER.log(Level.WARNING, "JIRA API returned HTTP ${response.code}")
                        emptyMap()
                    } else {
                        val responseBody = response.body?.string() ?: "{}"
                        @Suppress("UNCHECKED_CAST")
                        val json   = GSON.fromJson(responseBody, Map::class.java) as Map<String, Any>
                        // Gson reads the reply into plain maps and lists. Issues missing key,
                        // fields, status or name are skipped one by one, without failing the rest.
                        val issues = json["issues"] as? List<Map<String, Any>> ?: emptyList<Map<String, Any>>()
                        buildMap {
                            for (issue in issues) {
                                val key    = issue["key"] as? String ?: continue
                                val fields = issue["fields"] as? Map<String, Any> ?: continue
                                val status = fields["status"] as? Map<String, Any> ?: continue
                                val name   = status["name"] as? String ?: continue
                                // Keys are stored upper-cased, so a client looking up a key typed
                                // in lower case must upper-case it to find its status.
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

    // ═════════════════════════════════════════════════════════════════════════
    //  JIRA Analysis & Details
    // ═════════════════════════════════════════════════════════════════════════

    fun doApiJiraAnalysis(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            val excludeSeed = excludeSeed()
            // Seed builds are excluded through a subquery on builds, because this query does not
            // join the builds table.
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

            // A note such as "[AB-1] and [AB-2]" yields one row per key through regexp_matches
            // with the g flag, so it counts toward both keys. COUNT DISTINCT keeps a key mentioned
            // twice on the same test from inflating its counts. Only notes on FAILED or ERROR
            // results of the same build count.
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
                // The key must be a letter, then letters or digits, a hyphen and digits, the shape
                // the analysis query extracts. Anything else gets 400 before any SQL is built.
                errorMap(400, "Invalid key format")
            } else {
                // limit defaults to 5, is clamped to 1..20, and is inlined into LIMIT.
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

                // The key goes to the closure, which binds it to the ILIKE placeholder, so the key
                // never enters the SQL text itself. Results are builds newest first, each listing
                // its failing tests as class::test joined by '|'.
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
            // Blank organisation URL and project become null. As with the Jira settings, there is
            // no ensureDb and the token value is never returned.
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

    /** Signals that a feature needs a license; API handlers answer it with HTTP 402. */

    /** Bulk-fetches live ADO work item statuses for a set of ADO IDs. */
    fun doApiAdoStatuses(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            val cfg = config()
            // Trailing slashes are trimmed so the URL built below has exactly one slash between
            // its segments.
            val orgUrl = cfg.adoOrgUrl.trimEnd('/')
            val project = cfg.adoProject.trimEnd('/')
            val token = cfg.getAdoApiTokenValue()
            // Only the organisation URL and token are required; a blank project simply leaves the
            // project segment out of the URL.
            if (orgUrl.isBlank() || token.isBlank()) {
                rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to emptyMap<String, Any>())))
                return
            }
            val idsParam = req.getParameter("ids")
            if (idsParam.isNullOrBlank()) {
                rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to emptyMap<String, Any>())))
                return
            }
            // Only all-digit ids are kept, so "12, x, 34" asks for 12 and 34; if nothing is left,
            // no request is made.
            val ids = idsParam.split(",").map { it.trim() }.filter { it.matches(Regex("\\d+")) }
            if (ids.isEmpty()) {
                rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to emptyMap<String, Any>())))
                return
            }
            // The token is sent as the basic-auth password with an empty user name.
            val credentials = Credentials.basic("", token)
            val projectSegment = if (project.isNotBlank()) "/${project}" else ""
            // A single GET fetches all ids at once and asks only for the id, title, state and type
            // fields.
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
                        // return@use leaves the use block with an empty map, and the response is
                        // still closed on the way out.
                        return@use emptyMap<String, Any>()
                    }
                    val body = response.body?.string() ?: "{}"
                    val json = GSON.fromJson(body, Map::class.java)!!
                    @Suppress("UNCHECKED_CAST")
                    val items = json["value"] as? List<Map<String, Any?>> ?: emptyList()
                    // Gson reads JSON numbers as Double, so the id goes through Int back to text:
                    // 42.0 becomes "42". Items without an id or fields are dropped.
                    items.mapNotNull { item ->
                        val id = (item["id"] as? Double)?.toInt()?.toString() ?: return@mapNotNull null
                        val fields = item["fields"] as? Map<*, *> ?: return@mapNotNull null
                        // When an item has no url, a link to the work item's edit page under the
                        // organisation and project is built instead.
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
            // Seed builds are excluded by build id through a subquery, since this query does not
            // join builds.
            val seedFilterCond = if (excludeSeed())
                "AND ttn.build_id NOT IN (SELECT id FROM builds WHERE jenkins_instance_id = 'seed.buildbutler')" else ""
            // Every "#" followed by digits in a note counts as a work item id, one row per
            // occurrence. As with the Jira analysis, COUNT DISTINCT keeps repeated mentions from
            // adding to the counts.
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

  // ── Custom Exceptions ─────────────────────────────────────────────

  fun doApiAdoWorkitemDetails(req: StaplerRequest, rsp: StaplerResponse) {
    rsp.contentType = "application/json;charset=UTF-8"
    rsp.setHeader("Cache-Control", "no-cache, no-store")
    try {
      ensureDb()
      // let only runs for a present id and always yields a map, so the elvis below answers 400
      // exactly when the parameter is missing.
      val result =
          req.getParameter("id")?.let { id ->
            if (!id.matches(Regex("\\d+"))) {
              // Only digits are allowed, so the id is a plain number before the closure binds it
              // to the ILIKE placeholder.
              errorMap(400, "Invalid id format")
            } else {
              // limit defaults to 5 and is clamped to 1..20.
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
      // archived defaults to true when absent. The flag is passed as given to
      // BuildRepository.archiveBuild.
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
      // Missing fields read as empty strings through optString.
      val body = JSONObject.fromObject(req.reader.readText())
      val provider = body.optString("provider", "")
      val model = body.optString("model", "")
      val apiKey = body.optString("apiKey", "")
      // A blank API key is passed as null, while provider and model are passed even when empty.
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
      // Only the stored configuration changes; no license or database check runs first.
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

    // ================================================================
    // AI Chat
    // ================================================================

    @POST
    fun doApiChat(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            PostHogClient.capture("ai_chat.message_sent")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()

            val body = JSONObject.fromObject(req.getReader().readText())
            val message = body.getString("message")
            // A request without conversationId starts a new conversation under a fresh UUID. That
            // id is returned so later messages can continue the same conversation.
            val conversationId = body.optString("conversationId", java.util.UUID.randomUUID().toString())

            val cfg = config()
            // Both a provider and an API key are needed. This 400 is written directly, and the
            // method returns without touching the database.
            if (cfg.aiProvider.isBlank() || cfg.getAiApiKeyValue().isBlank()) {
                val error = errorMap(400, "AI provider is not configured. Set up the LLM provider, model, and API key in Settings.")
                (error["_statusCode"] as? Int)?.let { rsp.status = it }
                rsp.writer.write(GSON.toJson(error.filterKeys { it != "_statusCode" }))
                return
            }

            // Save user message
            val userMsgId = java.util.UUID.randomUUID().toString()
            // The user's message is stored before the AI call, so it stays stored even if the
            // query then fails and no reply is saved.
            DatabaseManager.transaction(DashboardRootActionDoApiChatClosure1x1(userMsgId, conversationId, message))

            // Process through AI
            val handler = AiQueryHandler()
            // A new handler is created for each request and receives the message with the
            // conversation id.
            val response = handler.query(message, conversationId)

            // Save assistant message
            val assistantMsgId = java.util.UUID.randomUUID().toString()
            // The reply is stored under its own fresh id only after the query returns.
            DatabaseManager.transaction(DashboardRootActionDoApiChatClosure1x2(assistantMsgId, conversationId, response))

            rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to mapOf(
                "conversationId" to conversationId,
                "content" to response.content,
                "sqlQuery" to response.sqlQuery,
                "queryResults" to response.queryResults,
            ))))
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

    // ================================================================
    // Data Statistics
    // ================================================================

    fun doApiDataStats(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            PostHogClient.capture("settings.data_stats_viewed")
            // All counts run in one transaction, so they are read together.
            val stats = DatabaseManager.transaction {
                val buildFilter = buildSeedFilter()
                val agentFilter = agentSeedFilter()
                val flakyFilter = flakySeedFilter()

                // Non-null only when seed data is excluded; child tables are then counted through a join on builds
                val buildIds = if (excludeSeed()) {
                    BuildsTable.select(BuildsTable.id).where(DashboardRootActionDoApiDataStatsDataBuildIdsClosure1x1x1(buildFilter))
                } else null

                // builds and agents are filtered directly, child tables go through the join only
                // when seed data is hidden, and flaky tests use the id-prefix filter. The
                // remaining tables are counted in full.
                mapOf(
                    "builds" to BuildsTable.selectAll().where(DashboardRootActionDoApiDataStatsDataClosure1x1x1(buildFilter)).count(),
                    "testSuites" to (if (buildIds != null) {
                        TestSuitesTable.innerJoin(BuildsTable, DashboardRootActionDoApiDataStatsDataClosure1x1x2, DashboardRootActionDoApiDataStatsDataClosure1x1x3)
                            .selectAll().where(DashboardRootActionDoApiDataStatsDataClosure1x1x4(buildFilter)).count()
                    } else {
                        TestSuitesTable.selectAll().count()
                    }),
                    "testCases" to (if (buildIds != null) {
                        TestCasesTable.innerJoin(BuildsTable, DashboardRootActionDoApiDataStatsDataClosure1x1x5, DashboardRootActionDoApiDataStatsDataClosure1x1x6)
                            .selectAll().where(DashboardRootActionDoApiDataStatsDataClosure1x1x7(buildFilter)).count()
                    } else {
                        TestCasesTable.selectAll().count()
                    }),
                    "agents" to AgentsTable.selectAll().where(DashboardRootActionDoApiDataStatsDataClosure1x1x8(agentFilter)).count(),
                    "pipelineStages" to (if (buildIds != null) {
                        PipelineStagesTable.innerJoin(BuildsTable, DashboardRootActionDoApiDataStatsDataClosure1x1x9, DashboardRootActionDoApiDataStatsDataClosure1x1x10)
                            .selectAll().where(DashboardRootActionDoApiDataStatsDataClosure1x1x11(buildFilter)).count()
                    } else {
                        PipelineStagesTable.selectAll().count()
                    }),
                    "flakyTests" to FlakyTestsTable.selectAll().where(DashboardRootActionDoApiDataStatsDataClosure1x1x12(flakyFilter)).count(),
                    "consoleLogs" to ConsoleLogsTable.selectAll().count(),
                    "emailRules" to EmailRulesTable.selectAll().count(),
                    "emailLogs" to EmailLogsTable.selectAll().count(),
                    "slackLogs" to SlackNotificationLogsTable.selectAll().count(),
                    "queueSnapshots" to QueueSnapshotsTable.selectAll().count(),
                    "queueItems" to QueueItemsTable.selectAll().count(),
                    "triageNotes" to BuildTriageNotesTable.selectAll().count(),
                    "chatMessages" to ChatMessagesTable.selectAll().count(),
                )
            }

            rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to stats)))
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

    // ================================================================
    // TestRail Mappings
    // ================================================================

    fun doApiTestrailMappings(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            // No ensureDb: both values come only from the stored configuration.
            val cfg = config()
            rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to mapOf(
                "testrailEnabled" to cfg.testrailEnabled,
                "mappingsJson" to cfg.testrailMappingsJson,
            ))))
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
    fun doSaveTestrailMappings(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            val body = JSONObject.fromObject(req.reader.readText())
            // A missing mappingsJson saves an empty string. The text is passed to
            // updateTestrailMappings exactly as received.
            val mappingsJson = body.optString("mappingsJson", "")

            val cfg = config()
            cfg.updateTestrailMappings(mappingsJson)

            val data = mapOf("success" to true)
            // A "_statusCode" entry sets the HTTP status and is not written to the body
            val statusCode = data["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val result = data.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(result))
        } catch (e: LicenseException) {
            // SC_PAYMENT_REQUIRED, SC_SERVICE_UNAVAILABLE and SC_INTERNAL_SERVER_ERROR are 402,
            // 503 and 500, the same codes the other handlers write as literals.
            rsp.status = HttpServletResponse.SC_PAYMENT_REQUIRED
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to e.message)))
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

    // ==================== API: ALM Config ====================

    fun doApiAlmMappings(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            val cfg = config()
            // Reports the ALM switch and the stored mappings text. getAlmEnabled, by contrast,
            // also requires the project-JSON switch.
            val data = mapOf(
                "success" to true,
                "data" to mapOf(
                    "almEnabled" to cfg.almEnabled,
                    "mappingsJson" to cfg.almMappingsJson
                )
            )
            val statusCode = data["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val result = data.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(result))
        } catch (e: LicenseException) {
            rsp.status = HttpServletResponse.SC_PAYMENT_REQUIRED
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to e.message)))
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

    @POST
    fun doSaveAlmMappings(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            val body = JSONObject.fromObject(req.reader.readText())
            val mappingsJson = body.optString("mappingsJson", "")

            val cfg = config()
            // The text is saved as received; doTestAlmSync is where it is later parsed as JSON.
            cfg.updateAlmMappings(mappingsJson)

            val data = mapOf("success" to true)
            val statusCode = data["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val result = data.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(result))
        } catch (e: LicenseException) {
            rsp.status = HttpServletResponse.SC_PAYMENT_REQUIRED
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to e.message)))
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

    // ═══════════════════════════════════════════════════════════════
    // API: Test ALM Test Sync
    // Reads ALM settings from local config, syncs sample/demo test data
    // to ALM, returns the URL to the resulting test set.
    // ═══════════════════════════════════════════════════════════════
    @POST
    fun doTestAlmSync(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            val cfg = config()

            // Every early exit here returns success false with a message and no "_statusCode", so
            // configuration problems reach the client with HTTP 200.
            val result = run {
                // Check ALM is enabled
                if (!cfg.almEnabled) return@run mapOf("success" to false, "message" to "ALM is not enabled.")
                if (cfg.almUrl.isBlank() || cfg.almUsername.isBlank() || cfg.getAlmPasswordValue().isBlank()) {
                    return@run mapOf("success" to false, "message" to "ALM URL, username, or password is not configured.")
                }

                // Parse mappings
                val mappingsJson = cfg.almMappingsJson
                if (mappingsJson.isBlank()) return@run mapOf("success" to false, "message" to "No ALM job mappings configured.")

                // Mappings are parsed as a list of AlmSyncer.MappingRule. Invalid JSON returns the
                // parser's message, while JSON null text gives null and the separate parse-failure
                // message.
                val mappings = try {
                    val type = DashboardRootActionDoTestAlmSyncMappingsTypeClosure1x1().type
                    Gson().fromJson<List<AlmSyncer.MappingRule>?>(mappingsJson, type)
                } catch(e: Exception) {
                    return@run mapOf("success" to false, "message" to "Invalid ALM mappings JSON: ${e.message}")
                }
                if (mappings == null) return@run mapOf("success" to false, "message" to "Failed to parse ALM mappings JSON.")
                if (mappings.isEmpty()) return@run mapOf("success" to false, "message" to "No mapping rules found.")

                // Generate sample test data
                val sampleClasses = listOf("com.example.ApiTest", "com.example.AuthTest", "com.example.DataTest", "com.example.UiTest", "com.example.IntegrationTest")
                // Ten sample results: tests 1 to 7 pass, 8 and 9 fail, and 10 is skipped. Classes
                // cycle through the five names, so test 6 uses the first again. Durations run from
                // 0.6 to 1.5 in steps of 0.1.
                val sampleTests = (1..10).map { i ->
                    TestCaseData(
                        className = sampleClasses[(i - 1) % sampleClasses.size],
                        testName = "testMethod$i",
                        status = when { i <= 7 -> "PASSED"; i <= 9 -> "FAILED"; else -> "SKIPPED" },
                        duration = 0.5 + i * 0.1
                    )
                }

                // These values fill placeholders in the test lab directory and test set names,
                // which interpolateLocal resolves before the sync call.
                val vars = mapOf("JOB_NAME" to "test-sync", "BUILD_NUMBER" to "0", "GIT_BRANCH" to "main")

                // Extract domain/project pairs from XML format
                val xmlProjects = AlmSyncer.parseProjectsFromMappingsXml(cfg.almMappingsXml)
                // Projects found in the XML mappings win. Only when there are none are domain and
                // project pairs taken from job rules that set both, with duplicate pairs removed.
                val projectsToSync = if (xmlProjects.isNotEmpty()) xmlProjects else
                    // Fallback to job-format rules
                    mappings.filter { it.domain.isNotBlank() && it.project.isNotBlank() }
                        .map { it.domain to it.project }.distinct()

                if (projectsToSync.isEmpty()) return@run mapOf("success" to false, "message" to "No domain/project pairs found in XML mappings or job rules.")

                // Sync to ALL configured projects
                val results = mutableListOf<ProjectResult>()

                for ((domain, project) in projectsToSync) {
                    // ruleFor needs a non-empty list, which the mappings.isEmpty check above
                    // guarantees.
                    val rule = ruleFor(mappings, domain, project)

                    // Blank directory or set names fall back to fixed defaults before
                    // interpolation. A template of the form Root\\${JOB_NAME} would become
                    // Root\\test-sync.
                    val testLabDir = interpolateLocal(vars, rule.testLabDirectory.ifBlank { "Root\\BuildButler\\TestSync" })
                    val testSetName = interpolateLocal(vars, rule.testSet.ifBlank { "BuildButler Test Sync" })
                    val fieldMappings = AlmSyncer.parseAlmFieldMappingsForProject(cfg.almMappingsXml, domain, project)

                    try {
                        // vars is empty here because the names were already interpolated above.
                        // Each project gets the same sample results, a DefectConfig of "Create",
                        // its own field mappings, and nonBlocking set to true.
                        val res = AlmSyncer.triggerSyncDirect(
                            domain = domain, project = project,
                            testPlanDir = rule.testPlanDirectory.ifBlank { "Subject\\BuildButler" },
                            testLabDir = testLabDir, testSetName = testSetName,
                            testResults = sampleTests, vars = emptyMap(),
                            defectConfig = AlmSyncer.DefectConfig("Create"),
                            fieldMappings = fieldMappings, nonBlocking = true, localConfig = cfg
                        )
                        results.add(ProjectResult("$domain/$project", res.testSetUrl, res.createdDefects, res.defectErrors, null))
                    } catch (e: Exception) {
                        LOGGER.log(Level.WARNING, "[Build Butler Local] ALM test sync error for $domain/$project", e)
                        // A failing project is recorded with its error, and the loop moves on to
                        // the next project.
                        results.add(ProjectResult("$domain/$project", null, emptyList(), emptyList(), e.message))
                    }
                }

                // Build summary
                val successes = results.filter { it.url != null }
                // A project counts as a success when it returned a URL and as an error when it
                // threw. One that returned no URL without throwing is in neither list.
                val errors = results.filter { it.error != null }

                // Only when there are errors and no success is the whole sync reported as failed.
                // Mixed outcomes report success and list the errors after the successes.
                if (errors.isNotEmpty() && successes.isEmpty()) {
                    val errMsg = errors.joinToString("\n", transform = DashboardRootActionDoTestAlmSyncMsgClosure1x1)
                    return@run mapOf("success" to false, "message" to "Sync failed:\n$errMsg")
                }

                // With the fixed sample these counts are always 7 passed, 2 failed and 1 skipped.
                val totalPassed = sampleTests.count { it.status == "PASSED" }
                val totalFailed = sampleTests.count { it.status == "FAILED" }
                val totalSkipped = sampleTests.count { it.status == "SKIPPED" }
                val syncLines = successes.joinToString(
                    "\n",
                    transform = DashboardRootActionDoTestAlmSyncSuccessLinesClosure1x1(totalPassed, totalFailed, totalSkipped)
                )
                val errLines = if (errors.isEmpty()) "" else "\nErrors:\n" + errors.joinToString("\n", transform = DashboardRootActionDoTestAlmSyncErrorLinesClosure1x1)
                val msg = "Test sync complete:\n$syncLines$errLines"

                // almTestSetUrl is the first successful project's URL, or empty text when none
                // returned one.
                mapOf("success" to true, "message" to msg, "almTestSetUrl" to (successes.firstOrNull()?.url ?: ""))
            }

            // Set HTTP status if specified
            (result["_statusCode"] as? Int)?.let { rsp.status = it }

            // Write JSON without metadata
            val output = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(output))

        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf(
                "success" to false,
                "licenseRequired" to true,
                "error" to e.message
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

    fun doApiDashboards(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("reporting.dashboards_viewed")
            // The dashboards query takes no parameters and returns the full list.
            val dashboards = DatabaseManager.transaction(DashboardRootActionDoApiDashboardsDataClosure1x1)
            rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to dashboards)))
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

    fun doApiDashboard(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            // return@let ends the let with a 404 map when no dashboard has that id; the outer
            // elvis gives 400 only when id is missing.
            val result = req.getParameter("id")?.let { id ->
                val dashboard = DatabaseManager.transaction(DashboardRootActionDoApiDashboardRowClosure1x1(id))
                    ?: return@let errorMap(404, "Dashboard not found")

                // panels is stored as JSON text. Text that fails to parse gives an empty panel
                // list instead of an error.
                val panels = try {
                    Gson().fromJson<List<Any>>(
                        dashboard[DashboardsTable.panels],
                        DashboardRootActionDoApiDashboardPanelsTypeClosure1x1().type
                    )
                } catch (e: Exception) { emptyList<Any>() }

                mapOf("success" to true, "data" to mapOf(
                    "id" to dashboard[DashboardsTable.id],
                    "name" to dashboard[DashboardsTable.name],
                    "description" to dashboard[DashboardsTable.description],
                    "panels" to panels,
                    "createdAt" to dashboard[DashboardsTable.createdAt].toString(),
                    "updatedAt" to dashboard[DashboardsTable.updatedAt].toString(),
                ))
            } ?: errorMap(400, "Missing id parameter")
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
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
    fun doApiDashboardCreate(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("reporting.dashboard_created")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val id = UUID.randomUUID().toString()
            val now = LocalDateTime.now()
            // panels defaults to "[]" and is passed on as received; the closure also receives the
            // parsed body and the creation time.
            val panelsStr = body.optString("panels", "[]")
            DatabaseManager.transaction(DashboardRootActionDoApiDashboardCreateClosure1x1(id, body, panelsStr, now))
            rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to mapOf("id" to id))))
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
    fun doApiDashboardUpdate(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("reporting.dashboard_updated")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val id = body.getString("id")
            // The closure returns the number of updated rows; 0 gives 404.
            val updated = DatabaseManager.transaction(DashboardRootActionDoApiDashboardUpdateUpdatedClosure1x1(id, body))
            val result = if (updated == 0) errorMap(404, "Dashboard not found") else mapOf("success" to true)
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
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
    fun doApiDashboardDelete(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("reporting.dashboard_deleted")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val id = body.getString("id")
            // The closure returns the number of deleted rows; 0 gives 404.
            val deleted = DatabaseManager.transaction(DashboardRootActionDoApiDashboardDeleteDeletedClosure1x1(id))
            val result = if (deleted == 0) errorMap(404, "Dashboard not found") else mapOf("success" to true)
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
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

    fun doApiBuildsWithTests(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val fromStr = req.getParameter("from")
            val toStr = req.getParameter("to")
            val days = req.getParameter("days")?.toIntOrNull() ?: 30

            // Dates use the same first-ten-characters parsing and next-day upper bound as the
            // build trend endpoints.
            val fromDate = if (fromStr != null) LocalDate.parse(fromStr.take(10))
                           else LocalDate.now().minusDays(days.toLong())
            val toDate = if (toStr != null) LocalDate.parse(toStr.take(10))
                         else LocalDate.now()

            val seedFilterSql = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""

            // The LEFT JOIN keeps builds without test suites, which report zero tests through
            // COALESCE. At most 500 builds are returned, newest first, and archived builds are not
            // excluded.
            val sql = """
                SELECT b.id, b.job_name, b.build_number, b.status, b.duration, b.started_at, b.branch,
                       COALESCE(SUM(t.total_count), 0)::int AS test_total,
                       COALESCE(SUM(t.pass_count), 0)::int AS test_pass,
                       COALESCE(SUM(t.fail_count), 0)::int AS test_fail
                FROM builds b
                LEFT JOIN test_suites t ON t.build_id = b.id
                WHERE b.started_at >= '$fromDate' AND b.started_at <= '${toDate.plusDays(1)}'
                  $seedFilterSql
                GROUP BY b.id, b.job_name, b.build_number, b.status, b.duration, b.started_at, b.branch
                ORDER BY b.started_at DESC
                LIMIT 500
            """.trimIndent()

            val result = DatabaseManager.transaction {
                exec(sql) { rs ->
                    val list = mutableListOf<Map<String, Any?>>()
                    while (rs.next()) {
                        // timestamp tries Instant first, then zone-less local time in the JVM
                        // default zone. Unlike doApiPipelineDurations there is no third fallback,
                        // so text matching neither throws and the request ends in 500. A null
                        // started_at gives 0.
                        list.add(mapOf(
                            "id" to rs.getString("id"),
                            "jobName" to (rs.getString("job_name") ?: ""),
                            "buildNumber" to rs.getInt("build_number"),
                            "status" to rs.getString("status"),
                            "duration" to rs.getLong("duration"),
                            "timestamp" to (rs.getString("started_at")?.let { s -> try { Instant.parse(s).toEpochMilli() } catch (_: Exception) { LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() } } ?: 0L),
                            "branch" to (rs.getString("branch") ?: ""),
                            "testTotal" to rs.getInt("test_total"),
                            "testPass" to rs.getInt("test_pass"),
                            "testFail" to rs.getInt("test_fail")
                        ))
                    }
                    list
                } ?: emptyList<Map<String, Any?>>()
            }
            val data = mapOf("success" to true, "data" to result)
            val statusCode = data["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val dataClean = data.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(dataClean))
        } catch (ble: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to ble.message)))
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
     * Fetched on every call, so each handler sees the currently saved settings.
     */
    internal fun config(): BuildButlerLocalConfiguration = BuildButlerLocalConfiguration.get()

    /**
     * True unless showSeedData is on. The raw-SQL handlers use it to add text filters, and the
     * Exposed queries go through the seed filter helpers below.
     */
    private fun excludeSeed(): Boolean = !config().showSeedData

    /**
     * These helpers return Op.TRUE when nothing should be excluded, so callers can always combine
     * them with and.
     */
    internal fun buildSeedFilter(): Op<Boolean> =
        if (excludeSeed()) BuildsTable.jenkinsInstanceId neq "seed.buildbutler"
        else Op.TRUE

    private fun agentSeedFilter(): Op<Boolean> =
        if (excludeSeed()) (AgentsTable.jenkinsInstanceId neq "seed.buildbutler")
        else Op.TRUE

    // Seeded flaky test ids start with "s-"
    private fun flakySeedFilter(): Op<Boolean> =
        if (excludeSeed()) (FlakyTestsTable.id notLike "s-%")
        else Op.TRUE

    /**
     * Throws LicenseException carrying the cached license message, or "No license configured" when
     * no state is cached.
     */
    private fun ensureLicensed() {
        if (!LicenseManager.isValid()) {
            val msg = LicenseManager.getCachedState()?.message ?: "No license configured"
            throw LicenseException(msg)
        }
    }

    fun doApiLicenseStatus(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            // Only the cached state is read, so this works without a license or database. A
            // missing state reports invalid, tier unknown, no expiry and checkedAt 0.
            val state = LicenseManager.getCachedState()
            val result = mapOf(
                "success" to true,
                "valid" to (state?.valid ?: false),
                "tier" to (state?.tier ?: "unknown"),
                "expiresAt" to state?.expiresAt,
                "licensedTo" to (state?.licensedTo ?: ""),
                "message" to (state?.message ?: "No license configured"),
                "checkedAt" to (state?.checkedAt ?: 0L)
            )
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val out = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(out))
        } catch (ble: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to ble.message)))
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
    fun doApiRefreshLicense(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            val config = config()
            val key = config.getLicenseKeyValue()
            // A blank key answers success with valid false and makes no license check.
            if (key.isBlank()) {
                val result = mapOf(
                    "success" to true,
                    "valid" to false,
                    "message" to "No license configured"
                )
                val statusCode = result["_statusCode"] as? Int
                if (statusCode != null) rsp.status = statusCode
                val out = result.filterKeys { it != "_statusCode" }
                rsp.writer.write(GSON.toJson(out))
                return
            }
            // checkNow runs a fresh check with the key and the configured analytics id. Its full
            // result is reported.
            val newState = LicenseManager.checkNow(key, config.analyticsId)
            val result = mapOf(
                "success" to true,
                "valid" to newState.valid,
                "tier" to newState.tier,
                "expiresAt" to newState.expiresAt,
                "licensedTo" to newState.licensedTo,
                "message" to newState.message,
                "checkedAt" to newState.checkedAt
            )
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val out = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(out))
        } catch (ble: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to ble.message)))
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

    private fun ensureDb() {
        // The license is checked first, so an unlicensed instance gets 402 even when the database
        // is also unset.
        ensureLicensed()
        // The database is initialized on the first request that needs it, using the configured URL
        // and pool size. Later calls skip this block.
        if (!DatabaseManager.isInitialized()) {
            val dbUrl = config().getDatabaseUrlValue()
            if (dbUrl.isBlank()) {
                throw IllegalStateException("Database URL not configured. Go to Manage Jenkins > Build Butler Local to set up the database.")
            }
            DatabaseManager.initialize(dbUrl, config().connectionPoolSize)
        }
    }

    private fun getS3Client(): S3StorageClient? {
        val cfg = config()
        if (cfg.s3BucketName.isNotBlank() && cfg.getS3AccessKeyIdValue().isNotBlank()) {
            return S3StorageClient(
                cfg.s3EndpointUrl, cfg.s3BucketName,
                cfg.getS3AccessKeyIdValue(), cfg.getS3SecretAccessKeyValue(),
                cfg.s3Region, cfg.s3PathPrefix, cfg.s3UsePathStyle
            )
        }
        return null
    }

    /**
     * Inline, so the block's return@withJsonResponse only leaves the block. The returned map is
     * written with its "_statusCode" applied and removed. Exceptions from the block, including
     * those from ensureDb, are mapped to 402, 503 and 500 as in the other handlers.
     */
    private inline fun withJsonResponse(rsp: StaplerResponse, block: () -> Map<String, Any?>) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            val result = block()
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val output = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(output))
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
     * Error maps carry the HTTP status under "_statusCode". Handlers copy it into the response
     * status and filter it out before serializing, so clients only see success and error.
     */
    private fun errorMap(statusCode: Int, message: String) =
        mapOf("success" to false, "error" to message, "_statusCode" to statusCode)

    /**
     * The index is floor(p/100 × (n − 1)) with no interpolation: p = 95 over 20 values picks index
     * 18. The list must already be sorted, and an empty list gives 0.
     */
    internal fun percentile(sorted: List<Int>, p: Int): Int {
        if (sorted.isEmpty()) return 0
        val k = (p / 100.0 * (sorted.size - 1)).toInt().coerceIn(0, sorted.size - 1)
        return sorted[k]
    }

    // ── ALM sync ──────────────────────────────────────────────────────────────

    // Replaces ${VAR} and $VAR placeholders with values from vars; unknown names are left as they are.
    private fun interpolateLocal(vars: Map<String, String>, template: String): String =
        Regex("\\$\\{([A-Z_][A-Z0-9_]*)\\}|\\\$([A-Z_][A-Z0-9_]*)").replace(template) { m ->
            val key = m.groupValues[1].ifEmpty { m.groupValues[2] }
            // Only upper-case names match. With JOB_NAME set to test-sync, both "$JOB_NAME" and
            // "${JOB_NAME}" become test-sync, while "$job" and an unknown "${OTHER}" stay as
            // written.
            vars[key] ?: m.value
        }

    // Picks the mapping for domain and project, else the first one for the domain, else the first mapping.
    private fun ruleFor(
        mappings: List<AlmSyncer.MappingRule>,
        domain: String,
        project: String
    ): AlmSyncer.MappingRule =
        mappings.firstOrNull { it.domain.equals(domain, true) && it.project.equals(project, true) }
            ?: mappings.firstOrNull { it.domain.equals(domain, true) }
            ?: mappings.first()

    // -------------------------------------------------------------------------
    // REST API endpoints
    // -------------------------------------------------------------------------

    fun doApiSummary(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()

            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            val fromParam = req.getParameter("from")
            val toParam = req.getParameter("to")

            PostHogClient.capture("overview.viewed", mapOf("days" to days))

            // from and to are parsed whole here, without take(10), so both must be bare ISO dates
            // or the request ends in 500.
            val since = fromParam?.let { LocalDate.parse(it) } ?: LocalDate.now().minusDays(days.toLong())
            val until = toParam?.let { LocalDate.parse(it) } ?: LocalDate.now()
            val sinceStr = since.toString()
            // The exclusive upper bound is the day after until, passed as date text to the
            // closure.
            val untilExclusiveStr = until.plusDays(1).toString()

            val seedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
            // The flaky filter is a complete WHERE clause on the flaky-tests id, with the same
            // rule as flakySeedFilter. seedFilter is an AND fragment on the alias b.
            val flakySeedFilter = if (excludeSeed()) "WHERE id NOT LIKE 's-%'" else ""

            val data = DatabaseManager.transaction(
                DashboardRootActionDoApiSummaryDataClosure1x1(sinceStr, untilExclusiveStr, seedFilter, flakySeedFilter)
            )

            val result = mapOf("success" to true, "data" to data)
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            val output = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(output))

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

    fun doApiStageHeatmap(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            val from = req.getParameter("from")
            val to = req.getParameter("to")
            val days = req.getParameter("days")?.toIntOrNull() ?: 30

            // As in doApiSummary, from and to must be bare ISO dates.
            val since = from?.let { LocalDate.parse(it) } ?: LocalDate.now().minusDays(days.toLong())
            val until = to?.let { LocalDate.parse(it) } ?: LocalDate.now()
            val sinceStr = since.toString()
            val untilExclusiveStr = until.plusDays(1).toString()

            val data = DatabaseManager.transaction {
                val seedCond = buildSeedFilter()
                val retentionCond = BuildsTable.isArchived eq false
                // The same half-open date range, archive filter and seed filter as
                // doApiPipelineDurations.
                val dateCond = (BuildsTable.startedAt greaterEq sinceStr) and (BuildsTable.startedAt less untilExclusiveStr)

                val rows = PipelineStagesTable.innerJoin(
                    BuildsTable,
                    DashboardRootActionDoApiStageHeatmapDataRowsClosure1x1x1,
                    DashboardRootActionDoApiStageHeatmapDataRowsClosure1x1x2
                )
                    .select(PipelineStagesTable.stageName, PipelineStagesTable.duration, BuildsTable.startedAt)
                    .where(DashboardRootActionDoApiStageHeatmapDataRowsClosure1x1x3(dateCond, seedCond, retentionCond))
                    .map { Triple(it[PipelineStagesTable.stageName], it[PipelineStagesTable.duration], it[BuildsTable.startedAt]) }

                // The buckets are computed once from every duration in range, so all stages share
                // the same bucket columns.
                val allDurations = rows.map { it.second.toInt() }

                // Use the shared bucket calculation
                val (bucketLabels, bucketBounds) = computeDynamicBuckets(allDurations)
                val numBuckets = bucketLabels.size

                val byStageName = mutableMapOf<String, Array<IntArray>>()
                for ((stageName, dur, startedAt) in rows) {
                    val durationMs = dur.toInt()
                    val hour = try {
                        val tIdx = startedAt.indexOf('T')
                        // The hour is the two characters after 'T': a value whose time part starts
                        // T14 gives 14. Without a 'T', or with non-digits there, the hour falls
                        // back to 0. The stored text is used as is, with no zone conversion.
                        if (tIdx >= 0 && tIdx + 3 <= startedAt.length) startedAt.substring(tIdx + 1, tIdx + 3).toIntOrNull() ?: 0 else 0
                    } catch (e: Exception) { 0 }

                    // Find which bucket this duration falls into
                    var bucketIdx = numBuckets - 1
                    // Finds the first bound above the duration. With bounds 0, 1000, 3000, 10000,
                    // 30000 and MAX, 2500 ms lands in index 1 and 45000 ms in the open last
                    // bucket. Negative durations land in bucket 0.
                    for (i in 1 until bucketBounds.size) {
                        if (durationMs < bucketBounds[i]) {
                            bucketIdx = i - 1
                            break
                        }
                    }
                    // Each stage gets a 24 × numBuckets grid of counts, created on first sight.
                    // The map keeps insertion order, so stages follow their first appearance in
                    // the rows.
                    val cells = byStageName.getOrPut(stageName) { Array(24) { IntArray(numBuckets) } }
                    // coerceIn keeps any parsed hour above 23 in the last row.
                    cells[hour.coerceIn(0, 23)][bucketIdx]++
                }

                val stages = byStageName.map { (name, cells) ->
                    mapOf("stageName" to name, "cells" to cells.map { it.toList() })
                }

                // cells is a list of 24 rows, one per hour, each holding one count per bucket
                // label. bucketBounds has one more element than bucketLabels.
                mapOf(
                    "stages" to stages,
                    "bucketLabels" to bucketLabels,
                    "bucketBounds" to bucketBounds
                )
            }

            val result = mapOf("success" to true, "data" to data)
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            val output = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(output))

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

            // A missing source is answered here with 404 and a direct write, without going through
            // errorMap.
            val source = DatabaseManager.transaction(DashboardRootActionDoApiDashboardCloneSourceClosure1x1(srcId)) ?: run {
                rsp.status = 404
                rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to "Source dashboard not found")))
                return
            }

            val newId = UUID.randomUUID().toString()
            val now = LocalDateTime.now()
            // The copy gets a fresh id and timestamps. The closure receives the source row to copy
            // its fields from.
            DatabaseManager.transaction(DashboardRootActionDoApiDashboardCloneClosure1x1(newId, source, now))
            val result = mapOf("success" to true, "data" to mapOf("id" to newId))
            @Suppress("UNCHECKED_CAST")
            val sc = result["_statusCode"] as? Int
            if (sc != null) rsp.status = sc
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
