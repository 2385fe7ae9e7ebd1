/*
 * Tests the dashboard chat endpoint against each AI provider, and the settings form's AI
 * connection check. System properties point the three provider URLs at one LlmStub server, which
 * the assertions show answering with the text it was sent. Chat calls go through
 * DashboardRootAction.doApiChat with a JSON body and read the reply's data object. Stored messages
 * in chat_messages are checked with plain SQL.
 */
package io.jenkins.plugins.buildbutler.ai

import hudson.util.FormValidation.Kind
import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.TestHost.sql
import io.jenkins.plugins.buildbutler.dashboard.DashboardRootAction
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import stubs.LlmStub

class AiChatTest {
    /**
     * The properties are set while the instance is built. JUnit builds one instance per test, so
     * each test gets a fresh server, which stop closes afterwards.
     */
    private val llm = LlmStub("llm-key").also { stub ->
        listOf("openai", "anthropic", "google").forEach { System.setProperty("buildbutler.$it.url", stub.url) }
    }

    @AfterEach
    fun stop() = llm.close()

    /**
     * Builds the body by string interpolation, so messages must not contain double quotes. A
     * status other than 200 fails with the response body as the message.
     */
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
        // Two chats for each of three providers in one conversation, each storing a user row and
        // an assistant row: 3 × 2 × 2 = 12 rows, as checked below.
        for (provider in listOf("openai", "anthropic", "google")) {
            TestHost.configure(mapOf("aiProvider" to provider, "aiModel" to "m-1", "aiApiKey" to "llm-key"))

            assertEquals("How many builds failed?", chat("How many builds failed?", "conv-1")["content"].asString)
            // A reply that is a SELECT is taken as SQL. It is returned as sqlQuery, run on the
            // database, and its rows are returned as a JSON string, here 40 + 2 → [{"answer":42}].
            val answer = chat("SELECT 40 + 2 AS answer", "conv-1")
            assertEquals("SELECT 40 + 2 AS answer", answer["sqlQuery"].asString)
            assertEquals("""[{"answer":42}]""", answer["queryResults"].asString)
        }
        assertEquals(listOf(12L), sql("SELECT count(*) FROM chat_messages WHERE conversation_id = 'conv-1'"))
        assertEquals(listOf("user", "assistant"), sql("SELECT role FROM chat_messages WHERE conversation_id = 'conv-1' ORDER BY created_at LIMIT 2"))
    }

    @Test
    fun `a prose answer that starts like a query is the answer, and a long conversation sends its latest messages`() {
        TestHost.database()
        TestHost.licence(true)
        TestHost.configure(mapOf("aiProvider" to "openai", "aiModel" to "m-1", "aiApiKey" to "llm-key"))
        sql("DELETE FROM chat_messages WHERE conversation_id IN ('conv-2', 'conv-3')")
        // The reply begins with "With", like a SQL WITH clause, yet it must come back as plain
        // content.
        assertEquals("With two failures, main is unstable.", chat("With two failures, main is unstable.", "conv-2")["content"].asString)

        // Adds 25 user messages, one second apart, starting an hour ago, so created_at order
        // matches the numbers 1 to 25.
        sql("INSERT INTO chat_messages (id, conversation_id, role, content, created_at) " +
            "SELECT 'c3-' || i, 'conv-3', 'user', 'message ' || i, now() - interval '1 hour' + i * interval '1 second' FROM generate_series(1, 25) i")
        // The loader keeps the latest 20 messages in ascending order: 25 − 20 + 1 = 6, so messages
        // 6 to 25.
        val history = DatabaseManager.transaction(AiQueryHandlerLoadConversationHistoryClosure("conv-3"))
        assertEquals((6..25).map { "message $it" }, history.map { it["content"] })
    }

    @Test
    fun `test AI connection reaches each provider with its key`() {
        // Needs no database. Success names the provider and model, and a wrong key must give an
        // ERROR that reports HTTP 401.
        val config = TestHost.configure()
        for ((provider, name) in listOf("openai" to "OpenAI", "anthropic" to "Anthropic", "google" to "Google AI")) {
            assertEquals("$name connection successful! Model: m-1", config.doTestAiConnection(provider, "m-1", "llm-key").message)
            val refused = config.doTestAiConnection(provider, "m-1", "wrong")
            assertEquals(Kind.ERROR, refused.kind)
            assertTrue(refused.message.startsWith("Authentication failed (HTTP 401)"), refused.message)
        }
    }
}
