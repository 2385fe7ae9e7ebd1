/*
 * Runs a caller-built SQL query and returns one map per row holding its date and flaky_count.
 * Unlike the other readers, the map keys keep the snake_case column names.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.TransactionManager

internal class DashboardRootActionDoApiFlakyTestsTrendDataClosure1x1(private val sql: String) : (Transaction) -> List<Map<String, Any?>> {
    override fun invoke(tx: Transaction): List<Map<String, Any?>> {
        val conn = TransactionManager.current().connection
        val stmt = conn.prepareStatement(sql, false)
        val rs = stmt.executeQuery()
        val results = mutableListOf<Map<String, Any?>>()
        while (rs.next()) {
            results.add(mapOf(
                "date" to rs.getString("date"),
                "flaky_count" to rs.getInt("flaky_count"),
            ))
        }
        // The statement is closed only after all rows have been read.
        stmt.closeIfPossible()
        return results
    }
}
