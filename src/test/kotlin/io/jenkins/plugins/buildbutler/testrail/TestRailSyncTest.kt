/*
 * Tests the TestRail integration against TestRailStub, a fake server that accepts one e-mail and
 * API key, knows one project and records every entity created in entities, grouped by type. The
 * first test calls the configuration's connection and sync checks directly. The other two complete
 * a build through BuildRunListener, then inspect the sections, cases, runs, plans and results
 * created, along with the URL stored in builds.testrail_run_url. Each build test first resets the
 * database rows of its own job.
 */
package io.jenkins.plugins.buildbutler.testrail

import hudson.model.TaskListener
import hudson.util.FormValidation.Kind
import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.TestHost.sql
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.listeners.BuildRunListener
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import stubs.TestRailStub

class TestRailSyncTest {
    private val testrail = TestRailStub("qa@team.test", "key-1", listOf("My Project"))

    @AfterEach
    fun stop() = testrail.close()

    @Test
    fun `test connection and test sync reach TestRail with the account's key`() {
        val config = TestHost.configure()
        val ok = config.doTestTestrailConnection(testrail.url, "qa@team.test", "key-1")
        assertEquals("TestRail connection successful! Logged in as: qa", ok.message)
        // Only the key differs from the successful call, so the error comes from the key being
        // rejected.
        assertEquals(Kind.ERROR, config.doTestTestrailConnection(testrail.url, "qa@team.test", "wrong").kind)
        assertEquals(Kind.OK, config.doTestTestrailSync(testrail.url, "qa@team.test", "key-1", BuildButlerLocalConfiguration.DEFAULT_TESTRAIL_MAPPINGS).kind)
    }

    @Test
    fun `a completed build's results land in a new TestRail run, whose URL is stored on the build`() {
        TestHost.database()
        TestHost.licence(true)
        TestHost.deleteBuilds("testrail-job")
        // The default mappings decide the project and layout used in the next test's assertions.
        TestHost.configure(mapOf("enabled" to true, "testrailEnabled" to true, "testrailBaseUrl" to testrail.url, "testrailEmail" to "qa@team.test",
            "testrailApiKey" to "key-1", "testrailMappingsJson" to BuildButlerLocalConfiguration.DEFAULT_TESTRAIL_MAPPINGS))

        BuildRunListener().onCompleted(TestHost.run("testrail-job", """{"number":5,"result":"UNSTABLE","tests":[{"name":"unit","cases":[
            {"className":"a.T","name":"ok","status":"PASSED","duration":2},{"className":"a.T","name":"bad","status":"FAILED","errorDetails":"boom","stackTrace":"at a.T.bad"},
            {"className":"a.T","name":"later","status":"SKIPPED"}]}]}"""), TaskListener { System.out })

        val sections = testrail.entities["section"]!!
        // Two sections are created, in this order: Automated, then the job name.
        assertEquals(listOf("Automated", "testrail-job"), sections.map { it["name"] })
        // Titles are className.name, and the SKIPPED case creates no case.
        assertEquals(listOf("a.T.ok", "a.T.bad"), testrail.entities["case"]!!.map { it["title"] })
        val run = testrail.entities["run"]!!.single()
        assertEquals("testrail-job #5", run["name"])
        // TestRail status 1 is passed and 5 is failed; the skipped test gets no result.
        assertEquals(listOf(1.0, 5.0), testrail.entities["result"]!!.map { it["status_id"] })
        // The comment is errorDetails and stackTrace joined by a blank line.
        assertEquals("boom\n\nat a.T.bad", testrail.entities["result"]!![1]["comment"])
        assertEquals(listOf("${testrail.url}/index.php?/runs/view/${run["id"]}"),
            sql("SELECT testrail_run_url FROM builds WHERE job_name = 'testrail-job'"))
    }

    @Test
    fun `a rule with a test plan and plain test names files its results in a plan entry on the project's suite`() {
        TestHost.database()
        TestHost.licence(true)
        TestHost.deleteBuilds("plan-job")
        // The rule adds a test plan named from a {branch} template and turns off
        // fullyQualifiedTestName.
        TestHost.configure(mapOf("enabled" to true, "testrailEnabled" to true, "testrailBaseUrl" to testrail.url, "testrailEmail" to "qa@team.test",
            "testrailApiKey" to "key-1", "testrailMappingsJson" to """[{"jobPattern":"plan-*","project":"My Project","testPlan":"Release {branch}",
            "fullyQualifiedTestName":false}]"""))

        BuildRunListener().onCompleted(TestHost.run("plan-job", """{"number":2,"result":"SUCCESS","tests":[{"name":"unit","cases":[
            {"className":"a.T","name":"ok","status":"PASSED"}]}]}"""), TaskListener { System.out })

        // With fullyQualifiedTestName false, the title is the test name without its class.
        assertEquals(listOf("ok"), testrail.entities["case"]!!.map { it["title"] })
        val suite = testrail.entities["suite"]!!.single()
        val plan = testrail.entities["plan"]!!.single()
        val run = testrail.entities["run"]!!.single()
        // The run belongs to the created suite and sits inside the created plan; suite_id is
        // compared as an Int.
        assertEquals(listOf(suite["id"], plan["id"]), listOf((run["suite_id"] as Number).toInt(), run["plan_id"]))
        assertEquals(listOf(1.0), testrail.entities["result"]!!.map { it["status_id"] })
        // With a plan, the stored URL points to the plan view, not to the run.
        assertEquals(listOf("${testrail.url}/index.php?/plans/view/${plan["id"]}"),
            sql("SELECT testrail_run_url FROM builds WHERE job_name = 'plan-job'"))
    }
}
