package io.jenkins.plugins.buildbutler.db.tables

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

/**
 * Database table definition for chat messages (conversation history).
 *
 * This table stores conversational messages between users and the AI chat system,
 * grouped into conversation threads via conversation_id, with an optional
 * organization_id.
 */
object ChatMessagesTable : Table("chat_messages") {
    val id = varchar("id", 36)
    val conversationId = text("conversation_id") // Groups messages in same conversation
    /**
     * Nullable, so a message can be stored without a user.
     */
    val userId = text("user_id").nullable()
    val role = varchar("role", 50)
    val content = text("content") // The actual message content
    /**
     * sqlQuery and queryResults may both be null.
     */
    val sqlQuery = text("sql_query").nullable() // Generated SQL query
    val queryResults = text("query_results").nullable() // Representation of query results
    val organizationId = text("organization_id").nullable()
    val isSeed = bool("is_seed").default(false) // true for seed data
    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)

    init {
        // Index for conversation lookups
        index(false, conversationId)
    }
}
