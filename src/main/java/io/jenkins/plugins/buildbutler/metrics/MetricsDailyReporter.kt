/*
 * Counts non-seed builds and all test cases, in total and since local midnight, inside one
 * database transaction, then posts them as a JSON report to a metrics endpoint. Jenkins runs
 * execute once per period from getRecurrencePeriod. execute returns early unless analytics are
 * enabled, the database is initialized and the license key is non-blank. Query and HTTP failures
 * are caught and logged, so a run ends without throwing and the next run sends a fresh report.
 */
package io.jenkins.plugins.buildbutler.metrics

import hudson.model.AsyncPeriodicWork
import hudson.model.TaskListener

import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable

import java.time.LocalDate
import java.util.concurrent.TimeUnit
import java.util.logging.Logger

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.selectAll

/**
 * Periodic Jenkins work that sends build/test metrics to the license API every hour.
 *
 * Nothing is sent when analytics are disabled, the database is not initialized or no
 * license key is configured. If the query or the POST fails, the error is logged and
 * the report is retried on the next hourly run. The plugin never fails because of a
 * metrics push error.
 */
public open class MetricsDailyReporter : AsyncPeriodicWork("Build Butler Metrics Daily Reporter") {

    override fun execute(listener: TaskListener) {
        // Local holder so that all four counts leave the transaction block as one value.
        data class Counts(
            val totalBuilds: Long,
            val todayBuilds: Long,
            val totalTests: Long,
            val todayTests: Long,
        )

        val config = BuildButlerLocalConfiguration.get()
        if (!config.analyticsEnabled) return
        // Checked before any query, because the transaction below needs an initialized database.
        if (!DatabaseManager.isInitialized()) return
        val licenseKey = config.getLicenseKeyValue()
        if (licenseKey.isBlank()) return

        val today = LocalDate.now()
        val todayStr = today.toString()
        // Midnight today in the JVM's default zone, compared against test-case timestamps below.
        val todayStart = today.atStartOfDay()

        val counts = try {
            DatabaseManager.transaction {
                val totalBuilds = BuildsTable.selectAll()
                    .where { BuildsTable.isSeed eq false }
                    .count()
                // startedAt is compared as text against the bare ISO date, so rows whose value
                // sorts at or after that date string are counted.
                val todayBuilds = BuildsTable.selectAll()
                    .where { (BuildsTable.isSeed eq false) and (BuildsTable.startedAt greaterEq todayStr) }
                    .count()
                // Unlike builds, test cases get no seed filter.
                val totalTests = TestCasesTable.selectAll().count()
                val todayTests = TestCasesTable.selectAll()
                    .where { TestCasesTable.createdAt greaterEq todayStart }
                    .count()
                Counts(totalBuilds, todayBuilds, totalTests, todayTests)
            }
        } catch (e: Throwable) {
            // Catching Throwable keeps a failed query from escaping the periodic work, and this
            // run sends nothing.
            LOGGER.info("[Build Butler] Error querying metrics for daily report — will retry next hour: ${e.message}")
            return
        }

        // Counts are Longs, so they appear in the JSON as bare numbers.
        val json = """
            {
                "licenseKey": "$licenseKey",
                "reportDate": "$todayStr",
                "totalBuilds": ${counts.totalBuilds},
                "todayBuilds": ${counts.todayBuilds},
                "totalTests": ${counts.totalTests},
                "todayTests": ${counts.todayTests},
                "source": "local"
            }
        """.trimIndent()

        try {
            // When the buildbutler.metrics.url system property is set, its value replaces
            // LICENSE_BASE, and /api/v1/metrics is appended to whichever base is used.
            val request = Request.Builder()
                .url("${System.getProperty("buildbutler.metrics.url", LICENSE_BASE)}/api/v1/metrics")
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            // use closes the response. A non-2xx status is only logged and the body is never read.
            HTTP_CLIENT.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    LOGGER.info("[Build Butler] Daily metrics report returned HTTP ${response.code} — will retry next hour")
                }
            }
        } catch (e: Throwable) {
            LOGGER.info("[Build Butler] Daily metrics report skipped (network unavailable or API unreachable) — will retry next hour: ${e.message}")
        }
    }

    /**
     * 1 hour is 3,600,000 ms between runs.
     */
    override fun getRecurrencePeriod(): Long = TimeUnit.HOURS.toMillis(1)

    public companion object {
        private val LOGGER: Logger = Logger.getLogger(MetricsDailyReporter::class.java.name)
        private const val LICENSE_BASE = "https://license.vendor.example"
        // Built once and shared by every run. A connect longer than 10 s or a read stalled for 15
        // s throws, which the catch in execute logs.
        private val HTTP_CLIENT = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}
