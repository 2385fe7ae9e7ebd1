/*
 * Sums test suite totals and passes per build id in one grouped query, returning both sums and the
 * percentage pass rate for each build.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.TestSuitesTable
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.sum

/**
 * Aggregates test pass rates per build.
 */
internal class DashboardRootActionDoApiBuildTestRatesDataClosure1x1(private val ids: List<String>) : (Transaction) -> Map<String, Map<String, Any?>> {
    override fun invoke(transaction: Transaction): Map<String, Map<String, Any?>> = TestSuitesTable
        .select(
            TestSuitesTable.buildId,
            TestSuitesTable.totalCount.sum(),
            TestSuitesTable.passCount.sum()
        )
        .where { TestSuitesTable.buildId inList ids }
        .groupBy(TestSuitesTable.buildId)
        .associate { rr ->
            val total = rr[TestSuitesTable.totalCount.sum()]?.toLong() ?: 0L
            // A NULL sum becomes 0; ids without suite rows are absent from the map.
            val passed = rr[TestSuitesTable.passCount.sum()]?.toLong() ?: 0L
            // Example: 45 passed of 60 gives rate 75.0; a total of 0 gives null instead of
            // dividing.
            rr[TestSuitesTable.buildId] to mapOf(
                "total" to total,
                "passed" to passed,
                "rate" to if (total > 0L) (passed.toDouble() / total.toDouble()) * 100.0 else null
            )
        }
}
