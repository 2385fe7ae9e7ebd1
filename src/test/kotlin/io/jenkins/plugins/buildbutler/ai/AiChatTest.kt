package io.jenkins.plugins.buildbutler.ai

import hudson.util.FormValidation.Kind
import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.TestHost.sql
import io.jenkins.plugins.buildbutler.dashboard.DashboardRootAction
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import stubs.LlmStub

class AiChatTest {
    private val llm = LlmStub("llm-key").also { stub ->
        listOf("openai", "anthropic", "google").forEach { System.setProperty("buildbutler.$it.url", stub.url) }
    }

    @AfterEach
    fun stop() = llm.close()

    private fun chat(message: String, conversationId: String): com.google.gson.JsonObject {
        val rsp = StaplerResponse()
        DashboardRootAction().doApiChat(StaplerRequest(emptyMap(), """{"message":"$message","conversationId":"$conversationId"}"""), rsp)
        assertEquals(200, rsp.status, rsp.content)
        return com.google.gson.JsonParser.parseString(rsp.content).asJsonObject["data"].asJsonObject
    }

    @Test
    fun `chat answers from the provider, runs the SQL it returns and keeps the conversation`() {
        TestHost.database()
        TestHost.licence(true)
        sql("DELETE FROM chat_messages WHERE conversation_id = 'conv-1'")
        for (provider in listOf("openai", "anthropic", "google")) {
            TestHost.configure(mapOf("aiProvider" to provider, "aiModel" to "m-1", "aiApiKey" to "llm-key"))

            assertEquals("How many builds failed?", chat("How many builds failed?", "conv-1")["content"].asString)
            val answer = chat("SELECT 40 + 2 AS answer", "conv-1")
            assertEquals("SELECT 40 + 2 AS answer", answer["sqlQuery"].asString)
            assertEquals("""[{"answer":42}]""", answer["queryResults"].asString)
        }
        assertEquals(listOf(12L), sql("SELECT count(*) FROM chat_messages WHERE conversation_id = 'conv-1'"))
        assertEquals(listOf("user", "assistant"), sql("SELECT role FROM chat_messages WHERE conversation_id = 'conv-1' ORDER BY created_at LIMIT 2"))
    }

    @Test
    fun `test AI connection reaches each provider with its key`() {
        val config = TestHost.configure()
        for ((provider, name) in listOf("openai" to "OpenAI", "anthropic" to "Anthropic", "google" to "Google AI")) {
            assertEquals("$name connection successful! Model: m-1", config.doTestAiConnection(provider, "m-1", "llm-key").message)
            val refused = config.doTestAiConnection(provider, "m-1", "wrong")
            assertEquals(Kind.ERROR, refused.kind)
            assertTrue(refused.message.startsWith("Authentication failed (HTTP 401)"), refused.message)
        }
    }
}
