/*
 * Runs caller-supplied SQL on the current Exposed transaction's connection and maps each row to
 * adoId, failingTestCount and affectedBuildCount, so the query must return the columns ado_id,
 * failing_test_count and affected_build_count.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.TransactionManager

/** Queries the ADO analysis summary from the database. */
internal class DashboardRootActionDoApiAdoAnalysisDataClosure1x1(private val sql: String) : (Transaction) -> List<Map<String, Any>> {
    override fun invoke(transaction: Transaction): List<Map<String, Any>> {
        // Takes the connection from TransactionManager.current(), so invoke must run inside an
        // open Exposed transaction.
        val conn = TransactionManager.current().connection
        val stmt = conn.prepareStatement(sql, false)
        val rs = stmt.executeQuery()
        val rows = mutableListOf<Map<String, Any>>()
        while (rs.next()) {
            rows += mapOf(
                "adoId" to rs.getString("ado_id"),
                "failingTestCount" to rs.getLong("failing_test_count"),
                "affectedBuildCount" to rs.getLong("affected_build_count")
            )
        }
        // Closed only after the loop has read every row from the result set.
        stmt.closeIfPossible()
        return rows
    }
}
