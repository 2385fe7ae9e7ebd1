package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.TestHost.sql
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.time.LocalDate
import java.time.ZoneOffset

class DashboardTestsTest : DashboardSupport() {
    private val job = "dash-tests"
    /** The fixture's builds run on this day, which no other test uses even when the run crosses midnight (DashboardBuildsTest
     *  takes 2 days ago), so the date-ranged flaky trend holds only them. */
    private val day = LocalDate.now(ZoneOffset.UTC).minusDays(4)
    private val noon = day.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli()

    @BeforeEach
    fun builds() {
        TestHost.configure(mapOf("enabled" to true, "showSeedData" to true))
        TestHost.deleteBuilds(job)
        sql("DELETE FROM test_tags WHERE class_name = 't.Flip'; DELETE FROM test_triage_notes WHERE class_name = 't.Flip'")
        for ((n, status) in listOf("PASSED", "FAILED", "PASSED").withIndex()) {
            record(job, """{"number":${n + 1},"startTime":${noon + n * 60_000},"result":"${if (status == "FAILED") "UNSTABLE" else "SUCCESS"}","tests":[{"name":"unit","cases":[
                {"className":"t.Flip","name":"flips","status":"$status","errorDetails":"flaky #${n + 1}"},{"className":"t.Flip","name":"steady","status":"PASSED"}]}]}""")
        }
    }

    @Test
    fun `test health and history - summary, trend, job trend, by job, search, list and run history`() {
        assertTrue(ok(action::doApiTestHealthSummary).asJsonObject["totalTests"].asInt >= 6)
        assertTrue(ok(action::doApiTestHealthTrend).asJsonArray.any { it.asJsonObject["date"].asString == LocalDate.now().toString() })
        val jobTrend = ok(action::doApiTestJobTrend, mapOf("jobs" to job)).asJsonObject[job].asJsonArray.single().asJsonObject
        assertEquals(listOf(6, 5, 1), listOf("total", "passed", "failed").map { jobTrend[it].asInt })
        assertEquals(6, ok(action::doApiTestHealthByJob, mapOf("limit" to "20")).asJsonArray.map { it.asJsonObject }.first { it["jobName"].asString == job }["total"].asInt)
        assertEquals(6, ok(action::doApiTestHistory, mapOf("pattern" to "t.Flip")).asJsonArray.size())
        val listed = call(action::doApiTestHistoryList, mapOf("jobName" to job, "className" to "t.Flip", "testName" to "flips"))
        assertEquals(3, listed.data.asJsonArray.single().asJsonObject["totalRuns"].asInt)
        for ((status, tests) in mapOf("PASSED" to listOf("flips", "steady"), "FAILED" to emptyList())) {
            val byLastStatus = call(action::doApiTestHistoryList, mapOf("jobName" to job, "status" to status))
            assertEquals(tests, byLastStatus.data.asJsonArray.map { it.asJsonObject["testName"].asString }, byLastStatus.json.toString())
            assertEquals(tests.size, byLastStatus.json["pagination"].asJsonObject["total"].asInt)
        }
        assertEquals(listOf("PASSED", "FAILED", "PASSED"), ok(action::doApiTestRunHistory, mapOf("className" to "t.Flip", "testName" to "flips"))
            .asJsonArray.map { it.asJsonObject }.filter { it["jobName"].asString == job }.reversed().map { it["status"].asString })
    }

    @Test
    fun `flaky tests - list, trend, history and flips by date`() {
        val flaky = ok(action::doApiFlakyTests).asJsonArray.map { it.asJsonObject }.single { it["jobName"].asString == job }
        assertEquals(listOf("flips", "2", "1", "3"), listOf("testName", "transitionCount", "failedRuns", "totalRuns").map { flaky[it].asString })
        assertEquals(1 / 3.0, flaky["flakyRate"].asDouble, 1e-9)
        assertEquals(listOf("$day" to 1), ok(action::doApiFlakyTestsTrend, mapOf("from" to "$day", "to" to "$day")).asJsonArray
            .map { it.asJsonObject["date"].asString to it.asJsonObject["flaky_count"].asInt })
        assertEquals(3, ok(action::doApiFlakyTestHistory, mapOf("jobName" to job, "className" to "t.Flip", "testName" to "flips")).asJsonArray.size())
        assertEquals(listOf("$job#3 PASSED", "$job#2 FAILED"), ok(action::doApiFlakyTestsByDate, mapOf("date" to "$day")).asJsonArray
            .map { it.asJsonObject.let { flip -> "${flip["jobName"].asString}#${flip["buildNumber"].asInt} ${flip["status"].asString}" } })
    }

    @Test
    fun `tags are added, listed and removed`() {
        ok(action::doApiTestTagAdd, body = """{"className":"t.Flip","testName":"flips","tag":"quarantine"}""")
        assertTrue(ok(action::doApiTestTagsList).asJsonArray.map { it.asString }.contains("quarantine"))
        ok(action::doApiTestTagRemove, body = """{"className":"t.Flip","testName":"flips","tag":"quarantine"}""")
        assertEquals(listOf(0L), sql("SELECT count(*) FROM test_tags WHERE class_name = 't.Flip'"))
    }

    @Test
    fun `triage notes on builds and tests, and unlinking a Jira key from them`() {
        val build = buildId(job, 2)
        ok(action::doApiBuildTriageNoteSave, body = """{"buildId":"${buildId(job, 1)}","notes":"kept"}""")
        ok(action::doApiBuildTriageNoteSave, body = """{"buildId":"$build","notes":"infra hiccup"}""")
        val note = ok(action::doApiBuildTriageNote, mapOf("buildId" to build)).asJsonObject
        assertEquals("infra hiccup", note["notes"].asString)
        assertEquals("admin", note["userName"].asString)
        ok(action::doApiBuildTriageNoteDelete, body = """{"buildId":"$build"}""")
        assertEquals(404, call(action::doApiBuildTriageNoteDelete, body = """{"buildId":"$build"}""").status)
        assertEquals("kept", ok(action::doApiBuildTriageNote, mapOf("buildId" to buildId(job, 1))).asJsonObject["notes"].asString)

        ok(action::doApiTestTriageNoteSave, body = """{"buildId":"$build","className":"t.Flip","testName":"flips","notes":"[ABC-12] timing [ABC-13]"}""")
        ok(action::doApiUnlinkJiraFromTests, body = """{"buildId":"$build","jiraKey":"ABC-12","tests":["t.Flip::flips"]}""")
        val testNote = ok(action::doApiTestTriageNotes).asJsonArray.map { it.asJsonObject }.single { it["buildId"].asString == build }
        assertEquals("timing [ABC-13]", testNote["notes"].asString)
        ok(action::doApiTestTriageNoteDelete, body = """{"id":"${testNote["id"].asString}"}""")
        assertEquals(listOf(0L), sql("SELECT count(*) FROM test_triage_notes WHERE build_id = '$build'"))
    }
}
