/*
 * Runs a caller-built SQL query with no bound parameters on the current transaction's connection
 * and copies each result row into a map of flaky-test-by-date fields. The query must return every
 * column read here by name, such as job_name, prev_status and started_at.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.TransactionManager

internal class DashboardRootActionDoApiFlakyTestsByDateDataClosure1x1(private val sql: String) : (Transaction) -> List<Map<String, Any?>> {
    override fun invoke(tx: Transaction): List<Map<String, Any?>> {
        val conn = TransactionManager.current().connection
        // The false argument asks for no generated keys, since this statement only reads.
        val stmt = conn.prepareStatement(sql, false)
        val rs = stmt.executeQuery()
        val results = mutableListOf<Map<String, Any?>>()
        while (rs.next()) {
            results.add(
                mapOf(
                    "jobName" to rs.getString("job_name"),
                    "className" to rs.getString("class_name"),
                    "testName" to rs.getString("test_name"),
                    "status" to rs.getString("status"),
                    "prevStatus" to rs.getString("prev_status"),
                    "errorMessage" to rs.getString("error_message"),
                    "buildNumber" to rs.getInt("build_number"),
                    "buildId" to rs.getString("build_id"),
                    "startedAt" to rs.getString("started_at"),
                    "duration" to rs.getDouble("duration"),
                )
            )
        }
        // The statement is closed only after every row has been copied out.
        stmt.closeIfPossible()
        return results
    }
}
