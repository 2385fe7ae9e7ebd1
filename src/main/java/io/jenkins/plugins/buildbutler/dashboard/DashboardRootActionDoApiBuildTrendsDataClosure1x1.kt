/*
 * Runs a caller-supplied SQL query on the current thread's transaction and maps each row to a date
 * with its build counts.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.TransactionManager

/**
 * Runs the trend query and reads its rows.
 */
internal class DashboardRootActionDoApiBuildTrendsDataClosure1x1(private val sql: String) : (Transaction) -> List<Map<String, Any?>> {
    override fun invoke(transaction: Transaction): List<Map<String, Any?>> {
        // Needs an active Exposed transaction on this thread.
        val conn = TransactionManager.current().connection
        val stmt = conn.prepareStatement(sql, false)
        val rs = stmt.executeQuery()
        val rows = mutableListOf<Map<String, Any?>>()
        while (rs.next()) {
            // The query must name its date column d; the other columns must be total, success,
            // failure, unstable and aborted.
            rows += mapOf(
                "date" to rs.getString("d"),
                "total" to rs.getInt("total"),
                "success" to rs.getInt("success"),
                "failure" to rs.getInt("failure"),
                "unstable" to rs.getInt("unstable"),
                "aborted" to rs.getInt("aborted")
            )
        }
        stmt.closeIfPossible()
        return rows
    }
}
