package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.Computer
import hudson.model.Executor
import hudson.model.Label
import hudson.model.Node
import hudson.model.Queue
import io.jenkins.plugins.buildbutler.AgentTelemetryExtension
import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.TestHost.sql
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.db.repositories.BuildRepository
import jenkins.model.Jenkins
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.LocalDate

class DashboardSettingsTest : DashboardSupport() {

    @Test
    fun `agents and queue - agents with reliability, one agent's history, depth trend, top jobs and labels`() {
        TestHost.configure(mapOf("enabled" to true, "slackWebhookUrl" to "", "showSeedData" to true))
        sql("DELETE FROM agent_status_history WHERE agent_id LIKE '%::gpu-box'; DELETE FROM agents WHERE name = 'gpu-box'; DELETE FROM queue_items; DELETE FROM queue_snapshots")
        val jenkins = Jenkins.get()
        fun agent(offline: Boolean) = Computer("gpu-box", "gpu-box", Node("gpu"), offline, false, 1, listOf(Executor(null)), emptyMap())
        jenkins.queue.setItems((1..3).map { i ->
            Queue.Item(object : Queue.Task {
                override fun getName() = "train-$i"
                override fun getFullDisplayName() = "train-model"
            }, System.currentTimeMillis() - 90_000, Label("gpu"), null, false)
        })
        for (offline in listOf(false, true, false)) {
            jenkins.setComputers(listOf(agent(offline)))
            AgentTelemetryExtension().doRun()
        }
        jenkins.setComputers(emptyList())
        jenkins.queue.setItems(emptyList())

        val agentId = sql("SELECT id FROM agents WHERE name = 'gpu-box'").single()
        assertEquals(listOf("OFFLINE", "ONLINE"), sql("SELECT status FROM agent_status_history WHERE agent_id = '$agentId' ORDER BY changed_at"))
        // A history of known times: offline for the first 10 of the last 30 days and from 6 to 3 days ago, so 17 of 30 days online
        sql("DELETE FROM agent_status_history WHERE agent_id = '$agentId'; INSERT INTO agent_status_history (id, agent_id, status, changed_at) VALUES " +
            listOf("OFFLINE" to 40, "ONLINE" to 20, "OFFLINE" to 6, "ONLINE" to 3).joinToString { (status, daysAgo) -> "('h$daysAgo-gpu-box', '$agentId', '$status', LOCALTIMESTAMP - interval '$daysAgo days')" })

        val listed = ok(action::doApiAgents, mapOf("name" to "gpu-box")).asJsonArray.single().asJsonObject
        assertEquals(listOf("ONLINE", "gpu", 56.7), listOf(listed["status"].asString, listed["labels"].asString, listed["reliability"].asDouble))
        val reliability = ok(action::doApiAgentReliability, mapOf("agentId" to listed["id"].asString)).asJsonObject
        assertEquals(listOf("ONLINE", "OFFLINE", "ONLINE"), reliability["history"].asJsonArray.map { it.asJsonObject["status"].asString })
        assertEquals(listOf(56.7, 1.0), listOf(reliability["uptimePercent"].asDouble, reliability["offlineEvents"].asDouble))
        assertEquals(3, ok(action::doApiQueueDepthTrend).asJsonArray.map { it.asJsonObject }.single { it["date"].asString == LocalDate.now().toString() }["maxDepth"].asInt)
        assertTrue(ok(action::doApiQueueTopJobs).asJsonArray.any { it.asJsonObject["jobName"].asString == "train-model" && it.asJsonObject["count"].asInt == 9 })
        assertTrue(ok(action::doApiQueueTopLabels).asJsonArray.any { it.asJsonObject["label"].asString == "gpu" })
    }

    @Test
    fun `custom dashboards - create, read, update, list, clone and delete`() {
        sql("DELETE FROM dashboards")
        val id = ok(action::doApiDashboardCreate, body = """{"name":"Release","panels":"[{\"type\":\"trend\"}]"}""").asJsonObject["id"].asString
        ok(action::doApiDashboardUpdate, body = """{"id":"$id","description":"weekly"}""")
        val dashboard = ok(action::doApiDashboard, mapOf("id" to id)).asJsonObject
        assertEquals(listOf("Release", "weekly"), listOf(dashboard["name"].asString, dashboard["description"].asString))
        assertEquals("trend", dashboard["panels"].asJsonArray.single().asJsonObject["type"].asString)

        val cloneId = ok(action::doApiDashboardClone, body = """{"id":"$id"}""").asJsonObject["id"].asString
        assertEquals("[CLONE] Release", ok(action::doApiDashboard, mapOf("id" to cloneId)).asJsonObject["name"].asString)
        assertEquals(listOf(1, 1), ok(action::doApiDashboards).asJsonArray.map { it.asJsonObject["panelCount"].asInt })

        ok(action::doApiDashboardDelete, body = """{"id":"$id"}""")
        assertEquals(listOf(cloneId), ok(action::doApiDashboards).asJsonArray.map { it.asJsonObject["id"].asString })
        assertEquals(404, call(action::doApiDashboard, mapOf("id" to id)).status)
    }

    @Test
    fun `llm settings are saved and reset, testrail mappings kept`() {
        ok(action::doSaveLlmSettings, body = """{"provider":"anthropic","model":"claude-x","apiKey":"sk-ant-0123456789"}""")
        val config = BuildButlerLocalConfiguration.get()
        assertEquals(listOf("anthropic", "claude-x", "sk-ant-0123456789"), listOf(config.aiProvider, config.aiModel, config.getAiApiKeyValue()))
        assertEquals("sk-a...6789", action.getLlmApiKeyMasked())
        ok(action::doResetLlmSettings)
        assertEquals(listOf("", ""), listOf(config.aiProvider, config.getAiApiKeyValue()))

        val mappings = """[{"jobPattern":"web-*","project":"Web"}]"""
        ok(action::doSaveTestrailMappings, body = """{"mappingsJson":${Gson().toJson(mappings)}}""")
        assertEquals(mappings, ok(action::doApiTestrailMappings).asJsonObject["mappingsJson"].asString)
    }

    @Test
    fun `data stats count the stored rows, with or without the seed instance`() {
        TestHost.deleteBuilds("seeded-job")
        BuildRepository.insertBuild("seeded-1", "seeded-job", 1, "SUCCESS", 1, "2026-01-01T00:00:00Z", "2026-01-01T00:00:01Z",
            jenkinsInstanceId = "seed.buildbutler")
        val all = sql("SELECT count(*) FROM builds").single() as Long

        TestHost.configure(mapOf("showSeedData" to true))
        assertEquals(all, ok(action::doApiDataStats).asJsonObject["builds"].asLong)
        TestHost.configure(mapOf("showSeedData" to false))
        val withoutSeed = ok(action::doApiDataStats).asJsonObject
        assertEquals(sql("SELECT count(*) FROM builds WHERE jenkins_instance_id <> 'seed.buildbutler'").single(), withoutSeed["builds"].asLong)
        assertEquals(sql("SELECT count(*) FROM chat_messages").single(), withoutSeed["chatMessages"].asLong)
        TestHost.configure(mapOf("showSeedData" to true))
        TestHost.deleteBuilds("seeded-job")
    }
}
