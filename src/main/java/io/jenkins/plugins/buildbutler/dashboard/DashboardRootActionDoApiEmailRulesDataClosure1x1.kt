/*
 * Reads every email rule row in one transaction and turns each into a map keyed by the JSON field
 * names the dashboard API uses. Rows come back newest first by creation time. Both timestamps are
 * rendered with toString, so the maps carry strings rather than date objects.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.EmailRulesTable
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.selectAll

internal object DashboardRootActionDoApiEmailRulesDataClosure1x1 : (Transaction) -> List<Map<String, Any?>> {
    override fun invoke(tx: Transaction): List<Map<String, Any?>> {
        // An empty table yields an empty list, and rows with equal createdAt have no set order
        // relative to each other.
        return EmailRulesTable.selectAll()
            .orderBy(EmailRulesTable.createdAt, SortOrder.DESC)
            .map { row ->
                mapOf(
                    "id" to row[EmailRulesTable.id],
                    "name" to row[EmailRulesTable.name],
                    "jobPattern" to row[EmailRulesTable.jobPattern],
                    "recipients" to row[EmailRulesTable.recipients],
                    "fromAddress" to row[EmailRulesTable.fromAddress],
                    "subjectTemplate" to row[EmailRulesTable.subjectTemplate],
                    "bodySections" to row[EmailRulesTable.bodySections],
                    "consoleLogLines" to row[EmailRulesTable.consoleLogLines],
                    "isActive" to row[EmailRulesTable.isActive],
                    "createdAt" to row[EmailRulesTable.createdAt].toString(),
                    "updatedAt" to row[EmailRulesTable.updatedAt].toString(),
                )
            }
    }
}
