/*
 * Deletes an email rule and its log rows within one transaction, returning how many rule rows were
 * removed.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.EmailLogsTable
import io.jenkins.plugins.buildbutler.db.tables.EmailRulesTable
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.deleteWhere

internal class DashboardRootActionDoApiEmailRuleDeleteDeletedClosure1x1(
    private val id: String,
) : (Transaction) -> Int {

    override fun invoke(transaction: Transaction): Int {
        // Logs that reference the rule are deleted first, and only the rule deletion's row count
        // is returned, so 0 means no rule had this id.
        EmailLogsTable.deleteWhere { EmailLogsTable.emailRuleId eq this@DashboardRootActionDoApiEmailRuleDeleteDeletedClosure1x1.id }
        return EmailRulesTable.deleteWhere { EmailRulesTable.id eq this@DashboardRootActionDoApiEmailRuleDeleteDeletedClosure1x1.id }
    }
}
