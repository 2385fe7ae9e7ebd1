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
            it[EmailRulesTable.id] = id
            it[EmailRulesTable.name] = name
            it[EmailRulesTable.jobPattern] = jobPattern
            it[EmailRulesTable.recipients] = recipients
            it[EmailRulesTable.fromAddress] = fromAddress
            it[EmailRulesTable.subjectTemplate] = subjectTemplate
            it[EmailRulesTable.bodySections] = bodySections
            it[EmailRulesTable.consoleLogLines] = consoleLogLines
            it[EmailRulesTable.isActive] = isActive
            it[createdAt] = LocalDateTime.now()
            it[updatedAt] = LocalDateTime.now()
        }
        return id
    }
}
