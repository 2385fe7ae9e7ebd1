package io.jenkins.plugins.buildbutler.listeners

import hudson.model.Computer
import hudson.model.Executor
import hudson.model.Label
import hudson.model.Node
import hudson.model.Queue
import io.jenkins.plugins.buildbutler.AgentTelemetryExtension
import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.TestHost.sql
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import jenkins.model.Jenkins
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import stubs.SlackStub

class AgentTelemetryTest {
    private val slack = SlackStub()
    private val telemetry = AgentTelemetryExtension()

    @AfterEach
    fun stop() {
        slack.close()
        Jenkins.get().setComputers(emptyList())
        Jenkins.get().queue.setItems(emptyList())
    }

    private fun agent(offline: Boolean) =
        Computer("telemetry-agent", "telemetry-agent", Node("linux docker"), offline, false, 1, listOf(Executor(null)), mapOf("os.name" to "Linux"))

    @Test
    fun `agents and queue are snapshotted each minute, with offline and queue alerts to Slack`() {
        TestHost.database()
        TestHost.configure(mapOf("enabled" to true, "slackEnabled" to true, "slackWebhookUrl" to "${slack.url}/services/T1/B1/x",
            "slackEventAgentOffline" to true, "queueAlertRulesJson" to BuildButlerLocalConfiguration.DEFAULT_QUEUE_ALERT_RULES))
        sql("DELETE FROM agent_status_history WHERE agent_id LIKE '%::telemetry-agent'; DELETE FROM agents WHERE name = 'telemetry-agent'; " +
            "DELETE FROM slack_notification_logs; DELETE FROM queue_items; DELETE FROM queue_snapshots")
        val jenkins = Jenkins.get()

        jenkins.setComputers(listOf(agent(offline = false)))
        telemetry.doRun()
        jenkins.setComputers(listOf(agent(offline = true)))
        jenkins.queue.setItems((1..10).map { i ->
            Queue.Item(object : Queue.Task {
                override fun getName() = "job-$i"
                override fun getFullDisplayName() = "job-$i"
            }, System.currentTimeMillis() - 60_000, Label("linux"), null, false)
        })
        telemetry.doRun()

        assertEquals(listOf("OFFLINE|linux docker|Linux"), sql("SELECT status || '|' || labels || '|' || os FROM agents WHERE name = 'telemetry-agent'"))
        assertEquals(listOf("OFFLINE"), sql("SELECT status FROM agent_status_history WHERE agent_id LIKE '%::telemetry-agent'"))
        assertEquals(listOf(0, 10), sql("SELECT queue_depth FROM queue_snapshots ORDER BY captured_at"))
        assertEquals(listOf(":warning: Agent Offline: telemetry-agent", ":hourglass_flowing_sand: Queue Alert: 10 items (threshold: 10)",
            ":hourglass_flowing_sand: Queue Alert: 10 items (threshold: 5)"), slack.messages.map { it["text"].asString })
        assertEquals(listOf("agent_offline|sent", "queue_alert|sent", "queue_alert|sent"),
            sql("SELECT event_type || '|' || status FROM slack_notification_logs ORDER BY created_at"))
    }

    @Test
    fun `a build's start snapshots the agent running it, with the instance's label and the queue`() {
        TestHost.database()
        TestHost.configure(mapOf("enabled" to true, "jenkinsLabel" to "eu-ci", "slackWebhookUrl" to ""))
        sql("DELETE FROM agent_status_history WHERE agent_id LIKE '%::telemetry-agent'; DELETE FROM agents WHERE name = 'telemetry-agent'; " +
            "DELETE FROM queue_items; DELETE FROM queue_snapshots")
        val run = TestHost.run("snap-job", """{"number":4}""")
        Jenkins.get().setComputers(listOf(Computer("telemetry-agent", "telemetry-agent", Node("linux"), false, false, 1, listOf(Executor(run)), emptyMap())))
        Jenkins.get().queue.setItems(listOf(Queue.Item(object : Queue.Task {
            override fun getName() = "waiting"
            override fun getFullDisplayName() = "waiting-job"
        }, System.currentTimeMillis(), null, null, false)))

        BuildRunListener().onStarted(run) { System.out }

        assertEquals(listOf("BUILDING|snap-job #4|eu-ci"), sql("SELECT status || '|' || current_job || '|' || jenkins_label FROM agents WHERE name = 'telemetry-agent'"))
        assertEquals(listOf("waiting-job"), sql("SELECT job_name FROM queue_items"))
    }
}
