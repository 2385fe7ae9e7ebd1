/*
 * Stores the assistant's reply in a chat as a new message row, the counterpart of the user-message
 * insert. Along with the AI response text, it keeps the SQL query that was run and that query's
 * results.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.ai.AiQueryHandler
import io.jenkins.plugins.buildbutler.db.tables.ChatMessagesTable
import java.time.LocalDateTime
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.statements.InsertStatement

internal class DashboardRootActionDoApiChatClosure1x2(
    private val assistantMsgId: String,
    private val conversationId: String?,
    private val aiResponse: AiQueryHandler.AiResponse,
) : (Transaction) -> InsertStatement<Number> {
    override fun invoke(transaction: Transaction): InsertStatement<Number> {
        return ChatMessagesTable.insert { row ->
            row[id] = assistantMsgId
            // Unlike the response fields, conversationId must not be null; a null throws before
            // the insert is sent.
            row[ChatMessagesTable.conversationId] = this@DashboardRootActionDoApiChatClosure1x2.conversationId!!
            row[role] = "assistant"
            row[content] = aiResponse.content
            row[sqlQuery] = aiResponse.sqlQuery
            row[queryResults] = aiResponse.queryResults
            row[createdAt] = LocalDateTime.now()
        }
    }
}
