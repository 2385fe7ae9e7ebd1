package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.ai.AiQueryHandler
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.AgentsTable
import io.jenkins.plugins.buildbutler.db.tables.BuildTriageNotesTable
import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.ChatMessagesTable
import io.jenkins.plugins.buildbutler.db.tables.ConsoleLogsTable
import io.jenkins.plugins.buildbutler.db.tables.EmailLogsTable
import io.jenkins.plugins.buildbutler.db.tables.EmailRulesTable
import io.jenkins.plugins.buildbutler.db.tables.FlakyTestsTable
import io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable
import io.jenkins.plugins.buildbutler.db.tables.QueueItemsTable
import io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable
import io.jenkins.plugins.buildbutler.db.tables.SlackNotificationLogsTable
import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import io.jenkins.plugins.buildbutler.db.tables.TestSuitesTable
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import org.jetbrains.exposed.sql.innerJoin
import org.jetbrains.exposed.sql.selectAll
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST
import java.util.logging.Level
import java.util.logging.Logger

class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON: Gson = Gson()
    }

    @POST
    fun doResetLlmSettings(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("settings.llm_reset")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            config().resetAiSettings()
            val result = mapOf("success" to true)
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(result.filterKeys { it != "_statusCode" }))
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503; rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = 500; rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
        }
    }

    @POST
    fun doApiChat(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("ai_chat.message_sent")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val message = body.getString("message")
            val conversationId = body.optString("conversationId", java.util.UUID.randomUUID().toString())
            val cfg = config()
            val result: Map<String, Any?> = if (cfg.aiProvider.isNullOrBlank() || cfg.getAiApiKeyValue().isNullOrBlank()) {
                errorMap(400, "AI provider is not configured. Set up the LLM provider, model, and API key in Settings.")
            } else {
                // Save user message
                val userMsgId = java.util.UUID.randomUUID().toString()
                DatabaseManager.transaction(DashboardRootActionDoApiChatClosure1x1(userMsgId, conversationId, message))
                // Run AI query
                val handler = AiQueryHandler()
                val aiResponse = handler.query(message!!, conversationId!!)
                // Save assistant message
                val assistantMsgId = java.util.UUID.randomUUID().toString()
                DatabaseManager.transaction(DashboardRootActionDoApiChatClosure1x2(assistantMsgId, conversationId, aiResponse))
                mapOf("success" to true, "data" to mapOf(
                    "conversationId" to conversationId,
                    "content" to aiResponse.content,
                    "sqlQuery" to aiResponse.sqlQuery,
                    "queryResults" to aiResponse.queryResults
                ))
            }
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(result.filterKeys { it != "_statusCode" }))
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503; rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = 500; rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
        }
    }

    fun doApiDataStats(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("settings.data_stats_viewed")
            val result = DatabaseManager.transaction {
                val bsf = buildSeedFilter()
                val asf = agentSeedFilter()
                val ffMatch = flakySeedFilter()
                // When seed data is excluded, child tables are counted through a join on builds
                val seedBuildIds = if (excludeSeed())
                    BuildsTable.select(BuildsTable.id).where(DashboardRootActionDoApiDataStatsDataBuildIdsClosure1x1x1(bsf))
                else null
                mapOf(
                    "builds" to BuildsTable.selectAll().where(DashboardRootActionDoApiDataStatsDataClosure1x1x1(bsf)).count(),
                    "testSuites" to if (seedBuildIds != null)
                        TestSuitesTable.innerJoin(BuildsTable, DashboardRootActionDoApiDataStatsDataClosure1x1x2, DashboardRootActionDoApiDataStatsDataClosure1x1x3)
                            .selectAll().where(DashboardRootActionDoApiDataStatsDataClosure1x1x4(bsf)).count()
                    else TestSuitesTable.selectAll().count(),
                    "testCases" to if (seedBuildIds != null)
                        TestCasesTable.innerJoin(BuildsTable, DashboardRootActionDoApiDataStatsDataClosure1x1x5, DashboardRootActionDoApiDataStatsDataClosure1x1x6)
                            .selectAll().where(DashboardRootActionDoApiDataStatsDataClosure1x1x7(bsf)).count()
                    else TestCasesTable.selectAll().count(),
                    "agents" to AgentsTable.selectAll().where(DashboardRootActionDoApiDataStatsDataClosure1x1x8(asf)).count(),
                    "pipelineStages" to if (seedBuildIds != null)
                        PipelineStagesTable.innerJoin(BuildsTable, DashboardRootActionDoApiDataStatsDataClosure1x1x9, DashboardRootActionDoApiDataStatsDataClosure1x1x10)
                            .selectAll().where(DashboardRootActionDoApiDataStatsDataClosure1x1x11(bsf)).count()
                    else PipelineStagesTable.selectAll().count(),
                    "flakyTests" to FlakyTestsTable.selectAll().where(DashboardRootActionDoApiDataStatsDataClosure1x1x12(ffMatch)).count(),
                    "consoleLogs" to ConsoleLogsTable.selectAll().count(),
                    "emailRules" to EmailRulesTable.selectAll().count(),
                    "emailLogs" to EmailLogsTable.selectAll().count(),
                    "slackLogs" to SlackNotificationLogsTable.selectAll().count(),
                    "queueSnapshots" to QueueSnapshotsTable.selectAll().count(),
                    "queueItems" to QueueItemsTable.selectAll().count(),
                    "triageNotes" to BuildTriageNotesTable.selectAll().count(),
                    "chatMessages" to ChatMessagesTable.selectAll().count()
                )
            }
            (mapOf("success" to true, "data" to result)["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(mapOf("success" to true, "data" to result).filterKeys { it != "_statusCode" }))
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503; rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = 500; rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
        }
    }
}
