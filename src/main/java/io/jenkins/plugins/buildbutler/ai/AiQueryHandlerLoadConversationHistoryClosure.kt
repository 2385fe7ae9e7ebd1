/*
 * Queries the chat message table for one conversation and returns each message as a role/content
 * map that can serve as conversation history.
 */
package io.jenkins.plugins.buildbutler.ai

import io.jenkins.plugins.buildbutler.db.tables.ChatMessagesTable

import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.selectAll

/** Transaction body that loads the latest 20 prior messages for [conversationId] in chronological order. */
internal class AiQueryHandlerLoadConversationHistoryClosure(private val conversationId: String) : (Transaction) -> List<Map<String, String>> {
    /**
     * Sorting newest first lets limit(20) keep the latest messages, and reversed() then restores
     * oldest-first order; rows with equal createdAt have no defined order.
     */
    override fun invoke(transaction: Transaction): List<Map<String, String>> =
        ChatMessagesTable
            .selectAll()
            .where { ChatMessagesTable.conversationId eq conversationId }
            .orderBy(ChatMessagesTable.createdAt, SortOrder.DESC)
            .limit(20)
            .map { row ->
                mapOf("role" to row[ChatMessagesTable.role], "content" to row[ChatMessagesTable.content])
            }
            .reversed()
}
