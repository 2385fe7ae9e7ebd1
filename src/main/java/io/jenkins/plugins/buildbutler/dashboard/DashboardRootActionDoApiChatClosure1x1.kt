/*
 * Inserts one chat message written by the user into a conversation, with role fixed to user and
 * createdAt taken at insert time.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.ChatMessagesTable
import java.time.LocalDateTime
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.statements.InsertStatement

internal class DashboardRootActionDoApiChatClosure1x1(
    private val userMsgId: String,
    private val conversationId: String?,
    private val message: String?,
) : (Transaction) -> InsertStatement<Number> {
    override fun invoke(transaction: Transaction): InsertStatement<Number> {
        return ChatMessagesTable.insert { row ->
            row[id] = userMsgId
            // A null conversationId or message throws here, so nothing reaches the database.
            row[ChatMessagesTable.conversationId] = this@DashboardRootActionDoApiChatClosure1x1.conversationId!!
            row[role] = "user"
            row[content] = message!!
            row[createdAt] = LocalDateTime.now()
        }
    }
}
