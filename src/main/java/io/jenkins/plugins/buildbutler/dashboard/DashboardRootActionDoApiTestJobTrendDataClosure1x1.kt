/*
 * Fetches daily passed, failed and skipped counts for a set of jobs and groups them by job name.
 * It runs one prepared statement on the current transaction's connection and binds each job name
 * in order. It then turns every row into a small map keyed by its job.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.TransactionManager

internal class DashboardRootActionDoApiTestJobTrendDataClosure1x1(
    private val sql: String,
    private val jobNames: List<String>
) : (Transaction) -> Map<String, List<Map<String, Any?>>> {
    override fun invoke(transaction: Transaction): Map<String, List<Map<String, Any?>>> {
        val conn = TransactionManager.current().connection
        val stmt = conn.prepareStatement(sql, false)
        // JDBC parameters start at 1, so the name at list index i fills placeholder i + 1. sql
        // needs one placeholder per name, in the same order.
        jobNames.forEachIndexed { i, name -> stmt.set(i + 1, name) }
        val rs = stmt.executeQuery()
        val result = mutableMapOf<String, MutableList<Map<String, Any?>>>()
        while (rs.next()) {
            val jobName = rs.getString("job_name")
            // Rows are added in query order, so each job's list keeps the ordering that sql sets.
            result.getOrPut(jobName!!) { mutableListOf() }.add(mapOf(
                "date" to rs.getString("d"),
                "passed" to rs.getInt("passed"),
                "failed" to rs.getInt("failed"),
                "skipped" to rs.getInt("skipped")
            ))
        }
        return result
    }
}
