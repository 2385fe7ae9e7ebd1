/*
 * Reads every row of the email rules table as the body of an Exposed transaction, newest creation
 * time first, and turns each row into a map through NotificationRepository's toEmailRuleMap
 * extension.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.EmailRulesTable
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.selectAll

internal object NotificationRepositoryGetEmailRulesClosure : (Transaction) -> List<Map<String, Any?>> {
    override fun invoke(transaction: Transaction): List<Map<String, Any?>> {
        return EmailRulesTable.selectAll()
            .orderBy(EmailRulesTable.createdAt, SortOrder.DESC)
            .map { with(NotificationRepository) { it.toEmailRuleMap() } }
    }
}
