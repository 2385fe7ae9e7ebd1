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
        val logId = UUID.randomUUID().toString()
        SlackNotificationLogsTable.insert {
            it[id] = logId
            it[SlackNotificationLogsTable.eventType] = eventType
            it[SlackNotificationLogsTable.buildId] = buildId
            it[SlackNotificationLogsTable.agentId] = agentId
            it[SlackNotificationLogsTable.jobName] = jobName
            it[SlackNotificationLogsTable.status] = status
            it[SlackNotificationLogsTable.errorMessage] = errorMessage
            it[createdAt] = LocalDateTime.now()
        }
        return logId
    }
}
