/*
 * Inserts one email rule built from a JSON request body inside a transaction, setting createdAt
 * and updatedAt to the same supplied time.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.EmailRulesTable
import java.time.LocalDateTime
import net.sf.json.JSONObject
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.statements.InsertStatement

internal class DashboardRootActionDoApiEmailRuleCreateClosure1x1(
    private val id: String,
    private val body: JSONObject,
    private val action: DashboardRootAction,
    private val now: LocalDateTime,
) : (Transaction) -> InsertStatement<Number> {

    override fun invoke(transaction: Transaction): InsertStatement<Number> {
        return EmailRulesTable.insert {
            it[EmailRulesTable.id] = this@DashboardRootActionDoApiEmailRuleCreateClosure1x1.id
            // Json-lib getString throws when a key is absent, so name, jobPattern, recipients and
            // subjectTemplate must be present.
            it[EmailRulesTable.name] = body.getString("name")
            it[EmailRulesTable.jobPattern] = body.getString("jobPattern")
            it[EmailRulesTable.recipients] = body.getString("recipients")
            // Without fromAddress, the sender address from the action's config is used.
            it[EmailRulesTable.fromAddress] = body.optString("fromAddress", action.config().emailFromAddress)
            it[EmailRulesTable.subjectTemplate] = body.getString("subjectTemplate")
            // The other defaults are bodySections as an empty JSON array string, consoleLogLines
            // as 0 and isActive as true.
            it[EmailRulesTable.bodySections] = body.optString("bodySections", "[]")
            it[EmailRulesTable.consoleLogLines] = body.optInt("consoleLogLines", 0)
            it[EmailRulesTable.isActive] = body.optBoolean("isActive", true)
            it[EmailRulesTable.createdAt] = now
            it[EmailRulesTable.updatedAt] = now
        }
    }
}
