/*
 * Inserts one email log row for a rule and build. The constructor holds all the values, and
 * invoking the object as an Exposed transaction body writes them. It returns the generated row id
 * so callers can reference the log.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.EmailLogsTable
import java.time.LocalDateTime
import java.util.UUID
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert

internal class NotificationRepositoryInsertEmailLogClosure(
    private val ruleId: String,
    private val buildId: String,
    private val jobName: String,
    private val buildNumber: Int,
    private val recipients: String,
    private val subject: String,
    private val status: String,
    private val errorMessage: String
) : (Transaction) -> String {
    override fun invoke(transaction: Transaction): String {
        // The random UUID string is made in memory rather than by the database, so the same value
        // can be both written and returned.
        val logId = UUID.randomUUID().toString()
        EmailLogsTable.insert {
            it[id] = logId
            it[emailRuleId] = ruleId
            // The insert block's receiver is the table, so an unqualified buildId would name the
            // column. The this@ qualifier selects the constructor property instead.
            it[EmailLogsTable.buildId] = this@NotificationRepositoryInsertEmailLogClosure.buildId
            it[EmailLogsTable.jobName] = this@NotificationRepositoryInsertEmailLogClosure.jobName
            it[EmailLogsTable.buildNumber] = this@NotificationRepositoryInsertEmailLogClosure.buildNumber
            it[EmailLogsTable.recipients] = this@NotificationRepositoryInsertEmailLogClosure.recipients
            it[EmailLogsTable.subject] = this@NotificationRepositoryInsertEmailLogClosure.subject
            it[EmailLogsTable.status] = this@NotificationRepositoryInsertEmailLogClosure.status
            it[EmailLogsTable.errorMessage] = this@NotificationRepositoryInsertEmailLogClosure.errorMessage
            // The creation time is the local clock reading at insert, not a caller-supplied time.
            it[createdAt] = LocalDateTime.now()
        }
        return logId
    }
}
