/*
 * Tests the ALM actions of the settings form (connection test and test sync) and the sync that
 * runs when a build completes. An AlmStub server accepts user qa with its password and holds
 * domain DEFAULT with project Demo. The mapping XML supplies qa-bot as the default value of the
 * Tester label. Results are read back from the server through alm.entities and from the builds
 * table.
 */
package io.jenkins.plugins.buildbutler.alm

import hudson.model.TaskListener
import hudson.util.FormValidation.Kind
import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.TestHost.sql
import io.jenkins.plugins.buildbutler.listeners.BuildRunListener
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.AlmStub

class AlmSyncTest {
    /**
     * Created anew for each test instance and closed after each test.
     */
    private val alm = AlmStub("qa", "pw-1", mapOf("DEFAULT" to listOf("Demo")))
    /**
     * Default settings only. The first three tests use no database or licence.
     */
    private val config = TestHost.configure()
    private val xml = """<mappings><url url=""><domain name="DEFAULT"><project name="Demo">
        <mapping label="Tester" default_value="qa-bot"/></project></domain></url></mappings>"""

    @AfterEach
    fun stop() = alm.close()

    @Test
    fun `test connection signs in with the password`() {
        // A URL ending in /qcbin/ is accepted, as is the bare server URL on the next line.
        assertEquals(Kind.OK, config.doTestAlmConnection("${alm.url}/qcbin/", "qa", "pw-1").kind)
        val refused = config.doTestAlmConnection(alm.url, "qa", "wrong")
        assertEquals(Kind.ERROR, refused.kind)
        assertTrue(refused.message.contains("401"), refused.message)
    }

    @Test
    fun `test sync files ten results as tests and instances with their status, and a defect per failure`() {
        // Declares Tester as a required test field stored in TS_USER_01. The mapping fills it with
        // qa-bot on every test.
        alm.customFields.add(AlmStub.CustomField("test", "Tester", "TS_USER_01", true))

        // Files a fixed set of ten results, 7 passed, 2 failed and 1 skipped. The skipped one
        // becomes a "No Run" instance, and each failure gets a defect named "Test failed: " plus
        // its class and method.
        val result = config.doTestAlmSync(alm.url, "qa", "pw-1", xml)

        assertEquals(Kind.OK, result.kind, result.message)
        assertTrue(result.message.contains("DEFAULT/Demo: 7 passed, 2 failed, 1 skipped | Defects created:"), result.message)
        val tests = alm.entities("DEFAULT", "Demo", "test")
        assertEquals(10, tests.size)
        assertEquals(setOf("qa-bot"), tests.map { it["TS_USER_01"] }.toSet())
        assertEquals(mapOf("Passed" to 7, "Failed" to 2, "No Run" to 1), alm.entities("DEFAULT", "Demo", "test-instance").groupingBy { it["status"] }.eachCount())
        assertEquals(listOf("Test failed: com.example.AuthTest.testInvalidPassword", "Test failed: com.example.UiTest.testLoginPage"),
            alm.entities("DEFAULT", "Demo", "defect").map { it["name"] })
    }

    @Test
    fun `a field ALM requires and the mappings lack is named, with the mapping to add`() {
        // Two required fields with no mapping: Reviewer on tests and Detected in Cycle on defects.
        alm.customFields.add(AlmStub.CustomField("test", "Reviewer", "TS_USER_02", true))
        alm.customFields.add(AlmStub.CustomField("defect", "Detected in Cycle", "BG_USER_05", true))

        val failed = config.doTestAlmSync(alm.url, "qa", "pw-1", xml)
        assertEquals(Kind.ERROR, failed.kind)
        // A missing test field stops the sync with an ERROR that names the label and field id and
        // gives the mapping element to add.
        assertTrue(failed.message.contains("'Reviewer' (TS_USER_02)") && failed.message.contains("""<mapping label="Reviewer" default_value="..."/>"""), failed.message)

        // Once only the defect field lacks a mapping, the sync reports OK and lists the defect
        // errors in its message.
        alm.customFields.removeIf { it.entityType == "test" }
        val partly = config.doTestAlmSync(alm.url, "qa", "pw-1", xml)
        assertEquals(Kind.OK, partly.kind)
        assertTrue(partly.message.contains("Defect errors:") && partly.message.contains("'Detected in Cycle' (BG_USER_05)"), partly.message)
    }

    @Test
    fun `a completed build is synced by the rule its job matches, and the test set URL is stored`() {
        // The build-completion sync needs the database and a valid licence.
        TestHost.database()
        TestHost.licence(true)
        TestHost.deleteBuilds("alm-app")
        TestHost.configure(mapOf("enabled" to true, "almEnabled" to true, "almUrl" to alm.url, "almUsername" to "qa", "almPassword" to "pw-1",
            "almMappingsXml" to xml))
        // The first rule's pattern does not match alm-app, so the second applies. ${'$'} writes a
        // literal dollar in the raw string, so $JOB_NAME, ${JOB_NAME} and $BUILD_NUMBER reach the
        // rule and are expanded to alm-app and 3.
        val rules = """[{"jobPattern":"other-*","domain":"DEFAULT","project":"Other"},
            {"jobPattern":"alm-*","domain":"DEFAULT","project":"Demo","testPlanDirectory":"Subject\\Automated","testLabDirectory":"Root\\Nightly\\${'$'}JOB_NAME","testSet":"${'$'}{JOB_NAME} #${'$'}BUILD_NUMBER"}]"""
        TestHost.configure().updateAlmMappings(rules)

        // Build 3 of alm-app has two passing cases, one of them with an apostrophe in its name.
        BuildRunListener().onCompleted(TestHost.run("alm-app", """{"number":3,"result":"SUCCESS","tests":[{"name":"unit","cases":[
            {"className":"a.T","name":"one","status":"PASSED"},{"className":"a.T","name":"reads the user's name","status":"PASSED"}]}]}"""), TaskListener { System.out })

        val set = alm.entities("DEFAULT", "Demo", "test-set").single()
        assertEquals("alm-app #3", set["name"])
        val lab = alm.entities("DEFAULT", "Demo", "test-set-folder")
        // The lab directory Root\Nightly\$JOB_NAME yields one folder per path segment, in order.
        assertEquals(listOf("Root", "Nightly", "alm-app"), lab.map { it["name"] })
        // The test set sits in the deepest folder created.
        assertEquals(lab.last()["id"], set["parent-id"])
        assertEquals(listOf("a.T.one", "a.T.reads the user's name"), alm.entities("DEFAULT", "Demo", "test").map { it["name"] })
        // The stored link is built from the server URL, the domain, the project and the new set's
        // id.
        assertEquals(listOf("${alm.url}/qcbin/ui/?DEFAULT&Demo#/testlab/testsets/${set["id"]}"),
            sql("SELECT alm_test_set_url FROM builds WHERE job_name = 'alm-app'"))
    }
}
