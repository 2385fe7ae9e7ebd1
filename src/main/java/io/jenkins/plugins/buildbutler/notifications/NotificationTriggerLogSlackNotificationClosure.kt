/*
 * Gives a transaction callback that inserts one row into the Slack notification log, recording an
 * event type, optional build, agent and job references, an outcome and any error text.
 */
package io.jenkins.plugins.buildbutler.notifications

import io.jenkins.plugins.buildbutler.db.tables.SlackNotificationLogsTable

/**
 * Inserts a row into SlackNotificationLogsTable to record the result of a
 * Slack notification attempt (sent or failed).
 */
internal class NotificationTriggerLogSlackNotificationClosure(
    private val eventType: String,
    private val buildId: String?,
    private val agentId: String?,
    private val jobName: String?,
    private val success: Boolean,
    private val errorMessage: String?
) : (org.jetbrains.exposed.sql.Transaction) -> org.jetbrains.exposed.sql.statements.InsertStatement<Number> {
    /**
     * Runs the insert on the current transaction rather than the passed argument and returns the
     * executed statement.
     */
    override fun invoke(transaction: org.jetbrains.exposed.sql.Transaction): org.jetbrains.exposed.sql.statements.InsertStatement<Number> =
        org.jetbrains.exposed.sql.statements.InsertStatement<Number>(SlackNotificationLogsTable, false).apply {
            this[SlackNotificationLogsTable.id]           = java.util.UUID.randomUUID().toString()
            this[SlackNotificationLogsTable.eventType]    = eventType
            // Build, agent and job references may each be null and are stored as given.
            this[SlackNotificationLogsTable.buildId]      = buildId
            this[SlackNotificationLogsTable.agentId]      = agentId
            this[SlackNotificationLogsTable.jobName]      = jobName
            // success becomes the text sent, otherwise failed; errorMessage may be null.
            this[SlackNotificationLogsTable.status]       = if (success) "sent" else "failed"
            this[SlackNotificationLogsTable.errorMessage] = errorMessage
            // Uses the JVM's local wall-clock time, with no zone stored.
            this[SlackNotificationLogsTable.createdAt]    = java.time.LocalDateTime.now()
        }.also { it.execute(org.jetbrains.exposed.sql.transactions.TransactionManager.current()) }
}
