/*
 * Checks that BuildRunListener.onCompleted stores a finished build in the builds, test_suites,
 * pipeline_stages, console_logs and flaky_tests tables, with sensitive parameters and log lines
 * masked, and that an invalid licence or an excluded job blocks recording. Before each test, setUp
 * prepares the database through TestHost, applies one configuration, removes earlier rows for the
 * job names used and validates the licence, so the tests do not depend on their order. The build
 * helper hands TestHost.run a JSON description of a run, and the tests then read the tables back
 * with SQL. The last test calls the static matchesJobPattern directly.
 */
package io.jenkins.plugins.buildbutler.listeners

import hudson.model.TaskListener
import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.TestHost.sql
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class BuildRecordingTest {
    private val listener = BuildRunListener()
    private val taskListener = TaskListener { System.out }

    @BeforeEach
    fun setUp() {
        TestHost.database()
        // jobPatterns "*" admits top-level job names, and excludeJobPatterns "*-nightly" is what
        // keeps app-nightly out in the second test; the empty webhook URL and SMTP host give no
        // Slack or mail target.
        TestHost.configure(mapOf("enabled" to true, "jobPatterns" to "*", "excludeJobPatterns" to "*-nightly",
            "collectBuildLogs" to true, "jenkinsLabel" to "ci", "slackWebhookUrl" to "", "smtpHost" to ""))
        // Removes the rows of all three job names, so repeated runs start with no builds for them.
        TestHost.deleteBuilds("recorder", "gated", "app-nightly")
        TestHost.licence(true)
    }

    /**
     * The flips argument sets the status of test a.T.flips, and FAILED also marks the Test stage
     * FAILURE, so one call per outcome builds up a pass/fail history; API_TOKEN, DEPLOY_PASS and
     * the password= log line are present so their masking can be checked.
     */
    private fun build(job: String, number: Int, result: String, flips: String) = TestHost.run(job, """{"number":$number,
        "result":"$result","durationMs":4000,"env":{"BRANCH_NAME":"main","GIT_COMMIT":"abc123"},
        "parameters":{"TARGET":"prod","API_TOKEN":"s3cret","DEPLOY_PASS":{"password":"hunter3"}},"log":["start","password=hunter2","done"],
        "tests":[{"name":"unit","duration":1.5,"cases":[{"className":"a.T","name":"flips","status":"$flips"},
            {"className":"a.T","name":"steady","status":"PASSED"}]}],
        "stages":[{"name":"Build","durationMs":3000},{"name":"Test","durationMs":1000,"status":"${if (flips == "FAILED") "FAILURE" else "SUCCESS"}"}]}""")

    @Test
    fun `a completed build is recorded with its tests, stages, log and flaky tests`() {
        listener.onCompleted(build("recorder", 1, "SUCCESS", "PASSED"), taskListener)
        listener.onCompleted(build("recorder", 2, "UNSTABLE", "FAILED"), taskListener)

        assertEquals(listOf("SUCCESS|main|abc123|4000|ci", "UNSTABLE|main|abc123|4000|ci"),
            sql("SELECT status || '|' || branch || '|' || commit_sha || '|' || duration || '|' || jenkins_label FROM builds WHERE job_name = 'recorder' ORDER BY build_number"))
        val parameters = sql("SELECT parameters FROM builds WHERE job_name = 'recorder' AND build_number = 1").single() as String
        assertTrue(parameters.contains("\"TARGET\":\"prod\"") && parameters.contains("\"API_TOKEN\":\"***MASKED***\""), parameters)
        assertTrue(parameters.contains("\"DEPLOY_PASS\":\"***MASKED***\"") && !parameters.contains("hunter3"), parameters)
        // Each build has 2 cases: build 1 passes both (2|2|0), and build 2 fails flips (2|1|1).
        assertEquals(listOf("2|2|0", "2|1|1"), sql("SELECT s.total_count || '|' || s.pass_count || '|' || s.fail_count FROM test_suites s JOIN builds b ON b.id = s.build_id WHERE b.job_name = 'recorder' ORDER BY b.build_number"))
        // stage_order follows the JSON order from 0, and the Build stage, which has no status in
        // the input, is expected to be stored as SUCCESS.
        assertEquals(listOf("Build|0|SUCCESS|3000", "Test|1|FAILURE|1000"),
            sql("SELECT p.stage_name || '|' || p.stage_order || '|' || p.status || '|' || p.duration FROM pipeline_stages p JOIN builds b ON b.id = p.build_id WHERE b.job_name = 'recorder' AND b.build_number = 2 ORDER BY p.stage_order"))
        val log = sql("SELECT c.log_content FROM console_logs c JOIN builds b ON b.id = c.build_id WHERE b.job_name = 'recorder' AND b.build_number = 2").single() as String
        assertTrue(log.contains("***MASKED***") && !log.contains("hunter2"), log)
        // flips ran in 2 builds and failed in 1, so its rate is 1 / 2 = 0.5; steady never failed
        // and gets no row.
        assertEquals(listOf("a.T|flips|2|1|0.5"), sql("SELECT class_name || '|' || test_name || '|' || total_runs || '|' || failed_runs || '|' || flaky_rate FROM flaky_tests WHERE job_name = 'recorder'"))
    }

    @Test
    fun `nothing is recorded while the licence is invalid, nor for an excluded job`() {
        // The licence is invalid only for gated and is made valid again before app-nightly, so
        // only the exclude pattern stops that job.
        TestHost.licence(false)
        listener.onCompleted(build("gated", 1, "SUCCESS", "PASSED"), taskListener)
        TestHost.licence(true)
        listener.onCompleted(build("app-nightly", 1, "SUCCESS", "PASSED"), taskListener)

        assertEquals(listOf(0L), sql("SELECT count(*) FROM builds WHERE job_name IN ('gated', 'app-nightly')"))

        // An exclude pattern that is not a valid regex excludes nothing
        TestHost.configure(mapOf("excludeJobPatterns" to "(nightly"))
        listener.onCompleted(build("app-nightly", 2, "SUCCESS", "PASSED"), taskListener)
        // One row: build 2 only, because build 1 was excluded under the earlier pattern.
        assertEquals(listOf(1L), sql("SELECT count(*) FROM builds WHERE job_name = 'app-nightly'"))
    }

    @Test
    fun `job patterns are globs per folder level or regexes`() {
        assertTrue(BuildRunListener.matchesJobPattern("app", "*"))
        // A single * does not cross a folder separator, while ** on the next line does.
        assertFalse(BuildRunListener.matchesJobPattern("team/app", "*"))
        assertTrue(BuildRunListener.matchesJobPattern("team/app/main", "team/**"))
        assertTrue(BuildRunListener.matchesJobPattern("release-1.2", "^release-.*$"))
        assertFalse(BuildRunListener.matchesJobPattern("hotfix", "^release-.*$"))
    }
}
