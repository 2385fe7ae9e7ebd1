/*
 * Looks up one email rule row by id inside a transaction, returning the first match, or null when
 * no rule has that id.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.EmailRulesTable
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.selectAll

internal class DashboardRootActionDoApiEmailRuleTestRuleClosure1x1(
    private val id: String,
) : (Transaction) -> ResultRow? {

    override fun invoke(transaction: Transaction): ResultRow? {
        return EmailRulesTable.selectAll().where { EmailRulesTable.id eq id }.firstOrNull()
    }
}
