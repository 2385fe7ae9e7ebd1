/*
 * Tests the dashboard's build, test, stage, log and trend endpoints on a fixture of two builds of
 * one job, using the inherited helpers record, call, ok and buildId. Build 1 succeeds in 60 s on
 * main with two passing cases. Build 2, two minutes later, fails in 30 s on feature/x with one
 * failing case and a failed Test stage. BeforeEach rebuilds the fixture before every test, and the
 * last test covers the licence gate.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.TestHost.sql
import io.jenkins.plugins.buildbutler.db.repositories.BuildRepository
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

class DashboardBuildsTest : DashboardSupport() {
    private val job = "dash-builds"
    /** The fixture's builds run on this day, which no other test uses, so the date-ranged summary holds only them. */
    private val day = LocalDate.now(ZoneOffset.UTC).minusDays(2)
    /**
     * Noon UTC of that day in epoch milliseconds. Build 2 starts at noon + 120000 ms, that is
     * 12:02.
     */
    private val noon = day.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli()

    @BeforeEach
    fun builds() {
        // Enables collection and logs, and shows seed data, so the counts start from a known view.
        TestHost.configure(mapOf("enabled" to true, "collectBuildLogs" to true, "showSeedData" to true))
        TestHost.deleteBuilds(job)
        record(job, """{"number":1,"startTime":$noon,"result":"SUCCESS","durationMs":60000,"env":{"BRANCH_NAME":"main"},"log":["one","two"],
            "tests":[{"name":"unit","cases":[{"className":"d.T","name":"a","status":"PASSED"},{"className":"d.T","name":"b","status":"PASSED"}]}],
            "stages":[{"name":"Build","durationMs":40000},{"name":"Test","durationMs":20000}]}""")
        record(job, """{"number":2,"startTime":${noon + 120_000},"result":"FAILURE","durationMs":30000,"env":{"BRANCH_NAME":"feature/x"},"log":["boom"],
            "tests":[{"name":"unit","cases":[{"className":"d.T","name":"a","status":"PASSED"},{"className":"d.T","name":"b","status":"FAILED"}]}],
            "stages":[{"name":"Build","durationMs":10000},{"name":"Test","durationMs":20000,"status":"FAILURE"}]}""")
    }

    @Test
    fun `builds - list, detail, history, test rates, tests, stages, log, archive and enrichment`() {
        // Sorted by build number ascending, and the pagination total counts both builds.
        val list = call(action::doApiBuilds, mapOf("jobName" to job, "sortField" to "buildNumber", "sortOrder" to "ASC"))
        assertEquals(listOf(1, 2), list.data.asJsonArray.map { it.asJsonObject["buildNumber"].asInt })
        assertEquals(2, list.json["pagination"].asJsonObject["total"].asInt)
        // The branch filter matches part of the name: "feature" selects feature/x only.
        assertEquals(listOf(2), ok(action::doApiBuilds, mapOf("jobName" to job, "branch" to "feature")).asJsonArray.map { it.asJsonObject["buildNumber"].asInt })

        val failed = buildId(job, 2)
        assertEquals("FAILURE", ok(action::doApiBuild, mapOf("id" to failed)).asJsonObject["status"].asString)
        assertEquals(404, call(action::doApiBuild, mapOf("id" to "missing")).status)
        // Job history lists the newest build first.
        assertEquals(listOf(2, 1), ok(action::doApiBuildJobHistory, mapOf("jobs" to job)).asJsonObject[job].asJsonArray.map { it.asJsonObject["buildNumber"].asInt })
        // One of the two cases passed, so the rate is 50.0.
        assertEquals(50.0, ok(action::doApiBuildTestRates, mapOf("buildIds" to failed)).asJsonObject[failed].asJsonObject["rate"].asDouble)
        assertEquals(listOf("PASSED", "FAILED"), ok(action::doApiBuildTests, mapOf("buildId" to failed)).asJsonObject["cases"].asJsonArray.map { it.asJsonObject["status"].asString })
        assertEquals(listOf("Build", "Test"), ok(action::doApiBuildStages, mapOf("buildId" to failed)).asJsonArray.map { it.asJsonObject["stageName"].asString })
        assertEquals("boom", ok(action::doApiBuildLog, mapOf("buildId" to failed)).asJsonObject["content"].asString)

        ok(action::doApiBuildArchive, body = """{"id":"$failed","archived":true}""")
        assertEquals(listOf(true), TestHost.sql("SELECT is_archived FROM builds WHERE id = '$failed'"))

        val enrichment = ok(action::doApiTestEnrichment, mapOf("jobName" to job)).asJsonObject
        val b = enrichment["tests"].asJsonArray.map { it.asJsonObject }.single { it["testName"].asString == "b" }
        // A test's history runs oldest first: PASSED in build 1, FAILED in build 2.
        assertEquals(listOf("PASSED", "FAILED"), b["history"].asJsonArray.map { it.asString })
        assertTrue(ok(action::doApiBuildsWithTests).asJsonArray.any { it.asJsonObject["jobName"].asString == job && it.asJsonObject["testFail"].asInt == 1 })
    }

    @Test
    fun `overview and trends - summary, build trends, status by job, durations, pipeline durations, stage heatmap`() {
        // Limited to the fixture day: 2 builds with 1 success gives 50%, (60000 + 30000) / 2 =
        // 45000 ms average, and 3 of 4 tests passed gives 75%.
        val summary = ok(action::doApiSummary, mapOf("from" to "$day", "to" to "$day")).asJsonObject
        assertEquals(listOf(2.0, 1.0, 50.0, 45000.0, 4.0, 3.0, 75.0),
            listOf("totalBuilds", "successBuilds", "successRate", "avgDuration", "totalTests", "passedTests", "testPassRate").map { summary[it].asDouble })
        val trend = ok(action::doApiBuildTrends, mapOf("jobs" to job)).asJsonArray.map { it.asJsonObject }.single()
        assertEquals(listOf(2, 1, 1), listOf("total", "success", "failure").map { trend[it].asInt })
        val byJob = ok(action::doApiBuildStatusByJob, mapOf("limit" to "20")).asJsonArray.map { it.asJsonObject }.first { it["jobName"].asString == job }
        assertEquals(2, byJob["total"].asInt)
        val durations = ok(action::doApiDurationTrends, mapOf("jobName" to job)).asJsonArray.single().asJsonObject
        // Average 45000, minimum 30000 and maximum 60000, from the two durations.
        assertEquals(listOf(45000, 30000, 60000), listOf("avgDuration", "minDuration", "maxDuration").map { durations[it].asInt })
        val stages = ok(action::doApiPipelineDurations).asJsonArray.map { it.asJsonObject }
        assertTrue(stages.first { it["stageName"].asString == "Build" }["dataPoints"].asJsonArray.any { it.asJsonObject["jobName"].asString == job })
        val heatmap = ok(action::doApiStageHeatmap).asJsonObject
        assertTrue(heatmap["stages"].asJsonArray.any { it.asJsonObject["stageName"].asString == "Test" })
        val buckets = heatmap["bucketLabels"].asJsonArray.size()
        // Every stage row has exactly one cell per bucket label.
        assertTrue(heatmap["stages"].asJsonArray.all { s -> s.asJsonObject["cells"].asJsonArray.all { it.asJsonArray.size() == buckets } })
    }

    @Test
    fun `hidden seed data - enrichment and summary leave out the seed instance's builds and flaky tests`() {
        // Returns the enrichment build count, the summary's totalBuilds and its flakyTestCount
        // under the chosen setting.
        fun view(show: Boolean): List<Long> {
            TestHost.configure(mapOf("showSeedData" to show))
            val summary = ok(action::doApiSummary).asJsonObject
            val builds = ok(action::doApiTestEnrichment, mapOf("jobName" to job)).asJsonObject["builds"].asJsonArray.size()
            return listOf(builds.toLong(), summary["totalBuilds"].asLong, summary["flakyTestCount"].asLong)
        }
        try {
            // Baselines for both settings are taken before the seed rows are added.
            val (shown, hidden) = view(true) to view(false)
            BuildRepository.insertBuild("seed-$job", job, 3, "SUCCESS", 1, Instant.now().toString(), Instant.now().toString(), jenkinsInstanceId = "seed.buildbutler")
            sql("INSERT INTO flaky_tests (id, job_name, class_name, test_name, flaky_rate, total_runs, failed_runs, updated_at) VALUES ('s-$job', '$job', 'd.T', 'b', 50, 2, 1, '')")
            // With seed data shown, each of the three numbers grows by one. Hidden, they stay at
            // the baseline.
            assertEquals(shown.map { it + 1 }, view(true))
            assertEquals(hidden, view(false))
        } finally {
            // Restores the setting because the configuration outlives this test.
            TestHost.configure(mapOf("showSeedData" to true))
        }
    }

    @Test
    fun `data endpoints answer 402 without a valid licence`() {
        // With the licence invalid, every listed endpoint must answer 402 with licenseRequired
        // true. The body supplies an id for the endpoints that read one.
        TestHost.licence(false)
        for (endpoint in listOf(action::doApiBuilds, action::doApiSummary, action::doApiAgents, action::doApiDashboardClone)) {
            val reply = call(endpoint, body = """{"id":"x"}""")
            assertEquals(402, reply.status, reply.json.toString())
            assertTrue(reply.json["licenseRequired"].asBoolean)
        }
    }
}
