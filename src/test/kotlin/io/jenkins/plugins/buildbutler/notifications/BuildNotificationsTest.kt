/*
 * Runs BuildRunListener.onCompleted against a fake Slack webhook (SlackStub) and an in-process
 * GreenMail SMTP server. It checks which build results lead to a Slack post or an e-mail and which
 * rows are written to slack_notification_logs and email_logs. setUp clears the job's builds and
 * the log and rule tables, so each test sees only its own rows, and stop closes both servers after
 * every test. Each test switches off the other channel by leaving its webhook URL or SMTP host
 * empty.
 */
package io.jenkins.plugins.buildbutler.notifications

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import hudson.model.TaskListener
import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.TestHost.sql
import io.jenkins.plugins.buildbutler.db.repositories.NotificationRepository
import io.jenkins.plugins.buildbutler.listeners.BuildRunListener
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stubs.SlackStub

class BuildNotificationsTest {
    private val slack = SlackStub()
    /**
     * Started on a free port as soon as the test instance is built; JUnit creates one instance per
     * test, so each test gets its own server.
     */
    private val mail = GreenMail(ServerSetupTest.SMTP.dynamicPort()).also { it.start() }
    private val listener = BuildRunListener()

    @BeforeEach
    fun setUp() {
        TestHost.database()
        TestHost.licence(true)
        TestHost.deleteBuilds("notify-job")
        // Several statements separated by semicolons run in one sql call.
        sql("DELETE FROM slack_notification_logs; DELETE FROM email_logs; DELETE FROM email_rules")
    }

    @AfterEach
    fun stop() {
        slack.close()
        mail.stop()
    }

    /**
     * The last log line, "error: boom", is what the Slack test expects to find in the payload, and
     * slackConsoleLogLines 5 covers both lines.
     */
    private fun complete(number: Int, result: String) = listener.onCompleted(TestHost.run("notify-job",
        """{"number":$number,"result":"$result","durationMs":1000,"env":{"BRANCH_NAME":"main"},"log":["compiling","error: boom"]}"""),
        TaskListener { System.out })

    @Test
    fun `failed and unstable builds are posted to Slack and logged, successful ones are not`() {
        TestHost.configure(mapOf("enabled" to true, "smtpHost" to "", "slackEnabled" to true, "slackWebhookUrl" to "${slack.url}/hook",
            "slackEventBuildFailure" to true, "slackEventBuildUnstable" to true, "slackConsoleLogLines" to 5))

        complete(1, "FAILURE")
        complete(2, "UNSTABLE")
        complete(3, "SUCCESS")

        // SUCCESS posts nothing because only the failure and unstable events are enabled.
        assertEquals(listOf(":x: Build Failed: notify-job #1", ":large_orange_diamond: Build Unstable: notify-job #2"),
            slack.messages.map { it["text"].asString })
        assertTrue(slack.messages[0].toString().contains("error: boom"))
        // event_type is "build_" followed by the build result.
        assertEquals(listOf("build_FAILURE|sent|notify-job", "build_UNSTABLE|sent|notify-job"),
            sql("SELECT event_type || '|' || status || '|' || job_name FROM slack_notification_logs ORDER BY created_at"))
    }

    @Test
    fun `e-mail rules send to their recipients when their filters match, with a log row`() {
        TestHost.configure(mapOf("enabled" to true, "slackWebhookUrl" to "", "smtpHost" to "127.0.0.1",
            "smtpPort" to mail.smtp.port, "smtpTls" to false, "smtpUsername" to "", "emailFromAddress" to "Build Butler <builds@localhost>"))
        // The filter matches status FAILURE only, so build 2 sends no mail; the two
        // comma-separated recipients and the {{...}} placeholders of the subject are checked
        // below.
        NotificationRepository.insertEmailRule("rule-1", "Failures", """[{"field":"status","operator":"equals","value":"FAILURE"}]""",
            "dev@team.test, qa@team.test", "", "[{{status}}] {{jobName}} #{{buildNumber}} ({{branch}})", "", 5, true)

        complete(1, "FAILURE")
        complete(2, "SUCCESS")

        val received = mail.receivedMessages
        // distinct() collapses the copies, since two recipients can give more than one received
        // message.
        assertEquals(listOf("[FAILURE] notify-job #1 (main)"), received.map { it.subject }.distinct())
        assertEquals(setOf("dev@team.test", "qa@team.test"), received.flatMap { m -> m.allRecipients.map { it.toString() } }.toSet())
        // One log row per rule and build, not one per recipient.
        assertEquals(listOf("rule-1|1|sent"), sql("SELECT email_rule_id || '|' || build_number || '|' || status FROM email_logs"))
    }
}
