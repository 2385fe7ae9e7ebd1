/*
 * Records one Slack notification attempt for a build and agent as a new row in the Slack log
 * table. It runs as an Exposed transaction body and returns the row's generated id.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.SlackNotificationLogsTable
import java.time.LocalDateTime
import java.util.UUID
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert

internal class NotificationRepositoryInsertSlackLogClosure(
    private val eventType: String,
    private val buildId: String,
    private val agentId: String,
    private val jobName: String,
    private val status: String,
    private val errorMessage: String
) : (Transaction) -> String {
    override fun invoke(transaction: Transaction): String {
        // The id is a random UUID made in memory, so it is known before the insert and can be
        // returned without reading it back.
        val logId = UUID.randomUUID().toString()
        SlackNotificationLogsTable.insert {
            it[id] = logId
            // The explicit table and this@ qualifiers keep each column apart from the constructor
            // property of the same name inside the insert block.
            it[SlackNotificationLogsTable.eventType] = this@NotificationRepositoryInsertSlackLogClosure.eventType
            it[SlackNotificationLogsTable.buildId] = this@NotificationRepositoryInsertSlackLogClosure.buildId
            it[SlackNotificationLogsTable.agentId] = this@NotificationRepositoryInsertSlackLogClosure.agentId
            it[SlackNotificationLogsTable.jobName] = this@NotificationRepositoryInsertSlackLogClosure.jobName
            it[SlackNotificationLogsTable.status] = this@NotificationRepositoryInsertSlackLogClosure.status
            it[SlackNotificationLogsTable.errorMessage] = this@NotificationRepositoryInsertSlackLogClosure.errorMessage
            it[createdAt] = LocalDateTime.now()
        }
        return logId
    }
}
