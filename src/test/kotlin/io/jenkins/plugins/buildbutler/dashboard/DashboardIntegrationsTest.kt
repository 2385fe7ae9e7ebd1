package io.jenkins.plugins.buildbutler.dashboard

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.TestHost.sql
import io.jenkins.plugins.buildbutler.notifications.TestEmailTemplate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stubs.AdoStub
import stubs.AlmStub
import stubs.JiraStub
import stubs.LicenseStub
import stubs.SlackStub

class DashboardIntegrationsTest : DashboardSupport() {
    private val job = "dash-issues"

    @BeforeEach
    fun failingBuild() {
        TestHost.configure(mapOf("enabled" to true))
        TestHost.deleteBuilds(job)
        record(job, """{"number":1,"result":"UNSTABLE","tests":[{"name":"unit","cases":[{"className":"i.T","name":"broken","status":"FAILED"}]}]}""")
        sql("DELETE FROM test_triage_notes WHERE class_name = 'i.T'")
        ok(action::doApiTestTriageNoteSave, body = """{"buildId":"${buildId(job, 1)}","className":"i.T","testName":"broken","notes":"[OPS-7] and #4242"}""")
    }

    @Test
    fun `jira - settings, statuses, analysis and ticket details`() {
        JiraStub("dev@team.test", "jira-token").use { jira ->
            jira.issues["OPS-7"] = "In Progress"
            TestHost.configure(mapOf("jiraEnabled" to true, "jiraBaseUrl" to jira.url, "jiraEmail" to "dev@team.test", "jiraApiToken" to "jira-token"))

            val settings = ok(action::doApiJiraSettings).asJsonObject
            assertEquals(jira.url, settings["jiraBaseUrl"].asString)
            assertTrue(settings["hasApiToken"].asBoolean)
            assertEquals("In Progress", ok(action::doApiJiraStatuses, mapOf("keys" to "ops-7,OPS-8")).asJsonObject["OPS-7"].asString)
            assertEquals(1, ok(action::doApiJiraAnalysis).asJsonArray.map { it.asJsonObject }.single { it["jiraKey"].asString == "OPS-7" }["failingTestCount"].asInt)
            assertEquals(job, ok(action::doApiJiraTicketDetails, mapOf("key" to "OPS-7")).asJsonArray.single().asJsonObject["jobName"].asString)
        }
    }

    @Test
    fun `azure devops - settings, statuses, analysis and work item details`() {
        AdoStub("ado-pat").use { ado ->
            ado.workItems[4242] = AdoStub.WorkItem("Flaky login", "Active", "Bug")
            TestHost.configure(mapOf("adoEnabled" to true, "adoOrgUrl" to ado.url, "adoProject" to "web", "adoApiToken" to "ado-pat"))

            assertEquals("web", ok(action::doApiAdoSettings).asJsonObject["adoProject"].asString)
            val item = ok(action::doApiAdoStatuses, mapOf("ids" to "4242,9")).asJsonObject["4242"].asJsonObject
            assertEquals(listOf("Flaky login", "Active", "Bug"), listOf("title", "state", "type").map { item[it].asString })
            assertTrue(ok(action::doApiAdoAnalysis).asJsonArray.any { it.asJsonObject["adoId"].asString == "4242" })
            assertEquals(job, ok(action::doApiAdoWorkitemDetails, mapOf("id" to "4242")).asJsonArray.single().asJsonObject["jobName"].asString)
        }
    }

    @Test
    fun `e-mail rules - create, update, test over SMTP, logs and delete`() {
        val mail = GreenMail(ServerSetupTest.SMTP.dynamicPort()).also { it.start() }
        try {
            TestHost.configure(mapOf("smtpHost" to "127.0.0.1", "smtpPort" to mail.smtp.port, "smtpTls" to false, "smtpUsername" to ""))
            sql("DELETE FROM email_logs; DELETE FROM email_rules")
            val id = ok(action::doApiEmailRuleCreate, body = """{"name":"Nightly","jobPattern":"nightly-*","recipients":"[\"qa@team.test\"]","subjectTemplate":"{{jobName}}"}""")
                .asJsonObject["id"].asString
            ok(action::doApiEmailRuleCreate, body = """{"name":"Keep","jobPattern":"*","recipients":"a@team.test","subjectTemplate":"x"}""")
            ok(action::doApiEmailRuleUpdate, body = """{"id":"$id","name":"Nightly failures"}""")
            assertEquals(setOf("Nightly failures", "Keep"), ok(action::doApiEmailRules).asJsonArray.map { it.asJsonObject["name"].asString }.toSet())

            ok(action::doApiEmailRuleTest, body = """{"id":"$id"}""")
            assertEquals(listOf("qa@team.test"), mail.receivedMessages.map { it.allRecipients.single().toString() })
            val log = call(action::doApiEmailLogs, mapOf("ruleId" to id)).data.asJsonArray.single().asJsonObject
            assertEquals("sent", log["status"].asString)
            assertTrue(log["subject"].asString.endsWith(TestEmailTemplate.generateSubject()), log.toString())

            ok(action::doApiEmailRuleDelete, body = """{"id":"$id"}""")
            assertEquals(listOf("Keep"), ok(action::doApiEmailRules).asJsonArray.map { it.asJsonObject["name"].asString })
            assertEquals(listOf(0L), sql("SELECT count(*) FROM email_logs WHERE email_rule_id = '$id'"))
        } finally {
            mail.stop()
        }
    }

    @Test
    fun `slack - test message and logs`() {
        SlackStub().use { slack ->
            TestHost.configure(mapOf("slackWebhookUrl" to "${slack.url}/hook"))
            sql("DELETE FROM slack_notification_logs")
            sql("INSERT INTO slack_notification_logs (id, event_type, status, created_at) VALUES ('s1', 'agent_offline', 'failed', now())")

            ok(action::doApiSlackTest)
            assertEquals("Build Butler Local - test message sent successfully!", slack.messages.single()["text"].asString)
            assertEquals(listOf("agent_offline"), call(action::doApiSlackLogs, mapOf("status" to "failed")).data.asJsonArray.map { it.asJsonObject["eventType"].asString })
        }
    }

    @Test
    fun `alm - mappings kept and a test sync from the saved settings`() {
        AlmStub("qa", "pw-1", mapOf("DEFAULT" to listOf("Demo"))).use { alm ->
            TestHost.configure(mapOf("almEnabled" to true, "almUrl" to alm.url, "almUsername" to "qa", "almPassword" to "pw-1",
                "almMappingsXml" to """<mappings><url url=""><domain name="DEFAULT"><project name="Demo"/></domain></url></mappings>"""))
            val rules = """[{"jobPattern":"*","domain":"DEFAULT","project":"Demo","testSet":"Sync ${'$'}BUILD_NUMBER"}]"""
            ok(action::doSaveAlmMappings, body = """{"mappingsJson":${com.google.gson.Gson().toJson(rules)}}""")
            assertEquals(rules, ok(action::doApiAlmMappings).asJsonObject["mappingsJson"].asString)

            val sync = call(action::doTestAlmSync).json
            assertTrue(sync["success"].asBoolean, sync.toString())
            assertEquals("Sync 0", alm.entities("DEFAULT", "Demo", "test-set").single()["name"])
            assertEquals(2, alm.entities("DEFAULT", "Demo", "defect").size)
            assertTrue(sync["almTestSetUrl"].asString.startsWith(alm.url))
        }
    }

    @Test
    fun `licence - status from the cache, refresh asks the licence server`() {
        assertTrue(call(action::doApiLicenseStatus).json["valid"].asBoolean)
        LicenseStub().use { server ->
            System.setProperty("buildbutler.license.url", server.url)
            TestHost.configure(mapOf("licenseKey" to "BB-KEY"))
            val refreshed = call(action::doApiRefreshLicense).json
            assertFalse(refreshed["valid"].asBoolean)
            assertEquals("License key is not valid", refreshed["message"].asString)
            assertEquals("BB-KEY", server.validations.single()["licenseKey"].asString)
        }
    }
}
