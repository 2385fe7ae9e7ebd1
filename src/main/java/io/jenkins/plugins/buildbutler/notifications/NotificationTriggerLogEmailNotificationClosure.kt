/*
 * Gives a transaction callback that builds and runs one insert into the email log table for a
 * single send attempt, filling every column from constructor values plus a fresh id and timestamp.
 */
package io.jenkins.plugins.buildbutler.notifications

import io.jenkins.plugins.buildbutler.db.tables.EmailLogsTable

/**
 * Inserts a row into EmailLogsTable after an email send attempt.
 */
internal class NotificationTriggerLogEmailNotificationClosure(
    private val emailRuleId: String,
    private val buildId: String,
    private val jobName: String,
    private val buildNumber: Int,
    private val recipients: String,
    private val subject: String,
    private val success: Boolean,
    private val errorMessage: String?
) : (org.jetbrains.exposed.sql.Transaction) -> org.jetbrains.exposed.sql.statements.InsertStatement<Number> {
    /**
     * The insert runs on the current transaction rather than the passed argument, and the
     * already-executed statement is returned.
     */
    override fun invoke(transaction: org.jetbrains.exposed.sql.Transaction): org.jetbrains.exposed.sql.statements.InsertStatement<Number> =
        org.jetbrains.exposed.sql.statements.InsertStatement<Number>(EmailLogsTable, false).apply {
            // A random UUID string gives each logged attempt its own row key, so repeated attempts
            // for the same build and rule each add a row.
            this[EmailLogsTable.id] = java.util.UUID.randomUUID().toString()
            this[EmailLogsTable.emailRuleId] = emailRuleId
            this[EmailLogsTable.buildId] = buildId
            this[EmailLogsTable.jobName] = jobName
            this[EmailLogsTable.buildNumber] = buildNumber
            this[EmailLogsTable.recipients] = recipients
            this[EmailLogsTable.subject] = subject
            // Outcome is stored as the text sent or failed.
            this[EmailLogsTable.status] = if (success) "sent" else "failed"
            this[EmailLogsTable.errorMessage] = errorMessage
            this[EmailLogsTable.createdAt] = java.time.LocalDateTime.now()
        }.also { it.execute(org.jetbrains.exposed.sql.transactions.TransactionManager.current()) }
}
