/*
 * Runs caller-supplied SQL with one parameter built from the Jira key, and maps each row to build
 * fields plus a list of failing tests. The query must return the columns build_id, job_name,
 * build_number, status, started_at and failing_tests.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.TransactionManager

/** Queries details for a specific Jira ticket. */
internal class DashboardRootActionDoApiJiraTicketDetailsDataClosure1x1(private val sql: String, private val key: String) : (Transaction) -> List<Map<String, Any>> {
    override fun invoke(transaction: Transaction): List<Map<String, Any>> {
        val conn = TransactionManager.current().connection
        val stmt = conn.prepareStatement(sql, false)
        // Wraps the key in brackets and wildcards for the first placeholder, e.g. key ABC-1 binds
        // "%[ABC-1]%".
        stmt.set(1, "%[$key]%")
        val rs = stmt.executeQuery()
        val rows = mutableListOf<Map<String, Any>>()
        while (rs.next()) {
            val failingTestsStr = rs.getString("failing_tests") ?: ""
            // The column holds pipe-separated names, so "a||b" gives [a, b], and a null column
            // gives an empty list.
            val failingTestsList = failingTestsStr.split("|").filter { it.isNotBlank() }
            rows += mapOf(
                "buildId" to rs.getString("build_id"),
                "jobName" to rs.getString("job_name"),
                "buildNumber" to rs.getInt("build_number"),
                "status" to rs.getString("status"),
                "startedAt" to rs.getString("started_at"),
                "failingTests" to failingTestsList
            )
        }
        stmt.closeIfPossible()
        return rows
    }
}
