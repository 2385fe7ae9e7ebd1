/*
 * Tests how settings are saved and reloaded, the form validators and drop-down fills, and the test
 * actions for e-mail, Jira and Slack. Settings go in through TestHost.configure. A new
 * BuildButlerConfigExtension then reads them back from disk.
 */
package io.jenkins.plugins.buildbutler.config

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import hudson.util.FormValidation.Kind
import io.jenkins.plugins.buildbutler.BuildButlerConfigExtension
import io.jenkins.plugins.buildbutler.TestHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.JiraStub

class ConfigurationFormsTest {
    private val config = TestHost.configure()

    @Test
    fun `saved settings are normalised, kept on disk and read back`() {
        // Values picked to exercise normalising: a label with a space, a pool size above the
        // limit, and a mix of Slack event flags.
        TestHost.configure(mapOf("jenkinsLabel" to "eu cluster", "connectionPoolSize" to 99, "slackEventBuildFailure" to true,
            "slackEventQueueHigh" to true, "slackEventAgentOffline" to false, "slackEventBuildUnstable" to false, "jiraApiToken" to "tok-1"))

        val reloaded = BuildButlerConfigExtension()
        // The space is removed, the pool size is capped at 50, and only the true Slack events are
        // kept, as lowercase names joined by commas.
        assertEquals("eucluster", reloaded.jenkinsLabel)
        assertEquals(50, reloaded.connectionPoolSize)
        assertEquals("build_failure,queue_high", reloaded.slackEnabledEvents)
        assertEquals("tok-1", reloaded.getJiraApiTokenValue())
        // The analytics id survives the save and reload unchanged.
        assertEquals(config.analyticsId, reloaded.analyticsId)
    }

    @Test
    fun `validators and fills`() {
        // An empty URL only warns, a non-PostgreSQL scheme is an error, and a jdbc:postgresql URL
        // passes.
        assertEquals(Kind.WARNING, config.doCheckDatabaseUrl("").kind)
        assertEquals(Kind.ERROR, config.doCheckDatabaseUrl("mysql://db/x").kind)
        assertEquals(Kind.OK, config.doCheckDatabaseUrl("jdbc:postgresql://db/x").kind)
        // The validator rejects a label with a space, even though saving strips the space.
        assertEquals(Kind.ERROR, config.doCheckJenkinsLabel("eu cluster").kind)
        // Include patterns are required and must be valid syntax, while exclude patterns may be
        // empty.
        assertEquals(Kind.ERROR, config.doCheckJobPatterns("").kind)
        assertEquals(Kind.ERROR, config.doCheckJobPatterns("(unclosed").kind)
        assertEquals(Kind.OK, config.doCheckJobPatterns("team/**").kind)
        assertEquals(Kind.OK, config.doCheckExcludeJobPatterns("").kind)
        // The provider list starts with an empty choice. An unknown provider fills only that empty
        // model item.
        assertEquals(listOf("", "openai", "anthropic", "google"), config.doFillAiProviderItems().map { it.value })
        assertTrue(config.doFillAiModelItems("anthropic").map { it.value }.isNotEmpty())
        assertEquals(listOf(""), config.doFillAiModelItems("other").map { it.value })
    }

    @Test
    fun `test e-mail is sent over SMTP`() {
        // A GreenMail SMTP server on a free port, stopped in finally.
        val mail = GreenMail(ServerSetupTest.SMTP.dynamicPort()).also { it.start() }
        try {
            val result = config.doTestSmtpEmail("127.0.0.1", "${mail.smtp.port}", false, "", "", "Build Butler <builds@localhost>", "ops@team.test")
            assertEquals(Kind.OK, result.kind, result.message)
            assertEquals(listOf("ops@team.test"), mail.receivedMessages.flatMap { m -> m.allRecipients.map { it.toString() } })
            // Empty sender and recipient give an ERROR.
            assertEquals(Kind.ERROR, config.doTestSmtpEmail("127.0.0.1", "${mail.smtp.port}", false, "", "", "", "").kind)
        } finally {
            mail.stop()
        }
    }

    @Test
    fun `jira connection is checked with the account's credentials, and slack webhooks must be Slack's`() {
        // use closes the Jira server once the block ends. A wrong token must give an ERROR that
        // mentions HTTP 401.
        JiraStub("dev@team.test", "right-token").use { jira ->
            assertEquals(Kind.OK, config.doTestJiraConnection(jira.url, "dev@team.test", "right-token").kind)
            val refused = config.doTestJiraConnection(jira.url, "dev@team.test", "wrong-token")
            assertEquals(Kind.ERROR, refused.kind)
            assertTrue(refused.message.contains("HTTP 401"), refused.message)
        }
        // A URL outside Slack's webhook form gives a WARNING, not an error, with this exact
        // message.
        val notSlack = config.doTestSlackWebhook("http://127.0.0.1:9/hook")
        assertEquals(Kind.WARNING, notSlack.kind)
        assertEquals("URL does not appear to be a standard Slack webhook URL", notSlack.message)
    }
}
