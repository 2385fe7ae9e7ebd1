package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.FlakyTestsTable
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.selectAll

/**
 * Transaction body for getFlakyTests: selects all flaky tests, optionally filtered by job name,
 * ordered by flaky rate descending.
 */
internal class FlakyTestRepositoryGetFlakyTestsClosure(private val jobName: String?) : (Transaction) -> List<Map<String, Any?>> {
    override fun invoke(transaction: Transaction): List<Map<String, Any?>> {
        val query = FlakyTestsTable.selectAll()
        // A null jobName leaves the query unfiltered, so every flaky test is returned.
        jobName?.let { query.where(FlakyTestRepositoryGetFlakyTestsClosure1x1(it)) }
        // Tests with the highest flakyRate come first.
        return query.orderBy(FlakyTestsTable.flakyRate, SortOrder.DESC).map { with(FlakyTestRepository) { it.toMap() } }
    }
}
