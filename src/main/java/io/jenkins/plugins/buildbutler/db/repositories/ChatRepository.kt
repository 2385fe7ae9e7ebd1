package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.ChatMessagesTable
import java.time.LocalDateTime
import java.util.UUID
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll

/**
 * Repository for chat messages, backed by [ChatMessagesTable].
 *
 * Each row is one message in a conversation. A conversation is identified by a
 * `conversationId` string — the same id groups all the messages of one chat.
 *
 * The object wraps the raw Exposed calls (insert + select, `eq`, `orderBy`)
 * behind a small typed API:
 *
 * - [insertMessage] — appends one message; a message may carry an SQL query
 *   ([sqlQuery]) and its results ([queryResults]).
 * - [getConversation] — returns every message in a conversation, oldest
 *   first.
 *
 * [toMap] converts a row to the `Map<String, Any?>` shape; the `createdAt`
 * timestamp is rendered as an ISO-8601 string.
 */
object ChatRepository {

    /**
     * Appends a message to a conversation and returns its generated id.
     *
     * [conversationId] groups the message with the rest of its conversation.
     * A message can also carry an SQL query ([sqlQuery]) and its results
     * ([queryResults]). A random UUID is generated as the message id.
     */
    fun insertMessage(
        conversationId: String,
        role: String,
        content: String,
        sqlQuery: String? = null,
        queryResults: String? = null
    ): String = DatabaseManager.transaction {
        // The id is generated here rather than by the database, so it can be returned without
        // reading the row back.
        val messageId = UUID.randomUUID().toString()
        ChatMessagesTable.insert {
            // Unqualified `id` and `createdAt` resolve to the table's columns; the other columns
            // share names with parameters and must be qualified, or the parameter would be used.
            it[id] = messageId
            it[ChatMessagesTable.conversationId] = conversationId
            it[ChatMessagesTable.role] = role
            it[ChatMessagesTable.content] = content
            it[ChatMessagesTable.sqlQuery] = sqlQuery
            it[ChatMessagesTable.queryResults] = queryResults
            // Local time with no zone; messages stamped in the same clock tick tie, and the order
            // between them is then unspecified.
            it[createdAt] = LocalDateTime.now()
        }
        messageId
    }

    /**
     * Returns every message in the given conversation, oldest first, mapped via
     * [toMap]. Returns an empty list for an unknown `conversationId`.
     */
    fun getConversation(conversationId: String): List<Map<String, Any?>> = DatabaseManager.transaction {
        // The query is iterated by `map` inside the transaction, since Exposed reads rows lazily.
        ChatMessagesTable.selectAll()
            .where { ChatMessagesTable.conversationId eq conversationId }
            .orderBy(ChatMessagesTable.createdAt, SortOrder.ASC)
            .map { toMap(it) }
    }

    /**
     * Converts a chat-message [ResultRow] to a `Map<String, Any?>`. The
     * `createdAt` `LocalDateTime` is rendered as an ISO-8601 string.
     */
    internal fun toMap(row: ResultRow): Map<String, Any?> = mapOf(
        "id" to row[ChatMessagesTable.id],
        "conversationId" to row[ChatMessagesTable.conversationId],
        "role" to row[ChatMessagesTable.role],
        "content" to row[ChatMessagesTable.content],
        "sqlQuery" to row[ChatMessagesTable.sqlQuery],
        "queryResults" to row[ChatMessagesTable.queryResults],
        "createdAt" to row[ChatMessagesTable.createdAt].toString()
    )
}
