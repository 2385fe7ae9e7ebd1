/*
 * Sums one build's test counts over all of its test suite rows inside the caller's transaction. It
 * returns null when the build has no suite rows.
 */
package io.jenkins.plugins.buildbutler.notifications

import io.jenkins.plugins.buildbutler.db.tables.TestSuitesTable
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.selectAll

internal class NotificationTriggerGetTestSummaryClosure(
    private val buildId: String,
) : (Transaction) -> NotificationTrigger.TestSummary? {
    override fun invoke(tx: Transaction): NotificationTrigger.TestSummary? {
        val rows = TestSuitesTable.selectAll()
            .where { TestSuitesTable.buildId eq buildId }
            .toList()
        // No rows gives null rather than a summary of zeros.
        if (rows.isEmpty()) return null
        // Each count is summed over every suite of the build; for example, suites with 3 and 4
        // failures give failed = 7.
        return NotificationTrigger.TestSummary(
            total = rows.sumOf { it[TestSuitesTable.totalCount] },
            passed = rows.sumOf { it[TestSuitesTable.passCount] },
            failed = rows.sumOf { it[TestSuitesTable.failCount] },
            skipped = rows.sumOf { it[TestSuitesTable.skipCount] },
        )
    }
}
