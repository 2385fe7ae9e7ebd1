/*
 * Writes one log row that records a test send of an email rule, using a random UUID id, a sample
 * job name and build number, and no build id.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.EmailLogsTable
import java.time.LocalDateTime
import java.util.UUID
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.statements.InsertStatement

internal class DashboardRootActionDoApiEmailRuleTestClosure1x1(
    private val id: String,
    private val recipientsJson: String,
    private val subject: String,
    private val sent: Boolean,
) : (Transaction) -> InsertStatement<Number> {

    override fun invoke(transaction: Transaction): InsertStatement<Number> {
        return EmailLogsTable.insert {
            it[EmailLogsTable.id] = UUID.randomUUID().toString()
            it[EmailLogsTable.emailRuleId] = this@DashboardRootActionDoApiEmailRuleTestClosure1x1.id
            it[EmailLogsTable.buildId] = null
            it[EmailLogsTable.jobName] = "my-app/main"
            it[EmailLogsTable.buildNumber] = 42
            it[EmailLogsTable.recipients] = recipientsJson
            // The stored subject is the given subject prefixed with [TEST].
            it[EmailLogsTable.subject] = "[TEST] ${this@DashboardRootActionDoApiEmailRuleTestClosure1x1.subject}"
            // When sent is true, status is sent with no error; when it is false, status is failed
            // with a fixed error text.
            it[EmailLogsTable.status] = if (sent) "sent" else "failed"
            it[EmailLogsTable.errorMessage] = if (sent) null else "SMTP send returned false"
            // The timestamp is read when the insert runs rather than passed in.
            it[EmailLogsTable.createdAt] = LocalDateTime.now()
        }
    }
}
