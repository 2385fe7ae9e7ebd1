/*
 * Applies a partial update to one email rule row, matched by id, from a map keyed by field name.
 * It is meant to be invoked with an open Exposed transaction, where the update statement runs.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.EmailRulesTable
import java.time.LocalDateTime
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.update

internal class NotificationRepositoryUpdateEmailRuleClosure(
    private val id: String,
    private val fields: Map<String, Any?>
) : Function1<Transaction, Unit> {
    // Only the fields present in the map are written; updatedAt is always refreshed.
    override fun invoke(tx: Transaction) {
        val fields = fields
        EmailRulesTable.update({ EmailRulesTable.id eq id }) {
            // A key mapped to null is skipped just like a missing key, so this update cannot set
            // any column to null; a value of the wrong type throws ClassCastException.
            fields["name"]?.let { v -> it[EmailRulesTable.name] = v as String }
            fields["jobPattern"]?.let { v -> it[jobPattern] = v as String }
            fields["recipients"]?.let { v -> it[recipients] = v as String }
            fields["fromAddress"]?.let { v -> it[fromAddress] = v as String }
            fields["subjectTemplate"]?.let { v -> it[subjectTemplate] = v as String }
            fields["bodySections"]?.let { v -> it[bodySections] = v as String }
            // Any Number is accepted, so a Long 50 or a Double 50.9 both become Int 50.
            fields["consoleLogLines"]?.let { v -> it[consoleLogLines] = (v as Number).toInt() }
            fields["isActive"]?.let { v -> it[isActive] = v as Boolean }
            it[updatedAt] = LocalDateTime.now()
        }
    }
}
