/*
 * Inserts one email rule row under an id chosen by the caller. Each constructor value is copied
 * into the matching EmailRulesTable column when the object is invoked as an Exposed transaction
 * body, and the same id is then returned.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.EmailRulesTable
import java.time.LocalDateTime
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert

internal class NotificationRepositoryInsertEmailRuleClosure(
    private val id: String,
    private val name: String,
    private val jobPattern: String,
    private val recipients: String,
    private val fromAddress: String,
    private val subjectTemplate: String,
    private val bodySections: String,
    private val consoleLogLines: Int,
    private val isActive: Boolean
) : (Transaction) -> String {
    override fun invoke(transaction: Transaction): String {
        EmailRulesTable.insert {
            // Every value is read through this@ because the insert block's table receiver has
            // columns with the same names, and those would otherwise win.
            it[EmailRulesTable.id] = this@NotificationRepositoryInsertEmailRuleClosure.id
            it[EmailRulesTable.name] = this@NotificationRepositoryInsertEmailRuleClosure.name
            it[EmailRulesTable.jobPattern] = this@NotificationRepositoryInsertEmailRuleClosure.jobPattern
            it[EmailRulesTable.recipients] = this@NotificationRepositoryInsertEmailRuleClosure.recipients
            it[EmailRulesTable.fromAddress] = this@NotificationRepositoryInsertEmailRuleClosure.fromAddress
            it[EmailRulesTable.subjectTemplate] = this@NotificationRepositoryInsertEmailRuleClosure.subjectTemplate
            it[EmailRulesTable.bodySections] = this@NotificationRepositoryInsertEmailRuleClosure.bodySections
            it[EmailRulesTable.consoleLogLines] = this@NotificationRepositoryInsertEmailRuleClosure.consoleLogLines
            it[EmailRulesTable.isActive] = this@NotificationRepositoryInsertEmailRuleClosure.isActive
            // LocalDateTime.now() is called separately for each column, so createdAt and updatedAt
            // can differ by a tiny amount on a new rule.
            it[createdAt] = LocalDateTime.now()
            it[updatedAt] = LocalDateTime.now()
        }
        // This is the caller's id unchanged, not a value read back from the database.
        return id
    }
}
