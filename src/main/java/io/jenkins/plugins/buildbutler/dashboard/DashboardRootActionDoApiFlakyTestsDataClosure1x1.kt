/*
 * Runs a caller-built SQL query on the current transaction's connection and turns each row into a
 * map describing one test's flakiness across runs. Besides copying columns, it derives a failure
 * rate and a composite id from the job, class and test names.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.TransactionManager

internal class DashboardRootActionDoApiFlakyTestsDataClosure1x1(private val sql: String) : (Transaction) -> List<Map<String, Any?>> {
    override fun invoke(tx: Transaction): List<Map<String, Any?>> {
        val conn = TransactionManager.current().connection
        val stmt = conn.prepareStatement(sql, false)
        val rs = stmt.executeQuery()
        val results = mutableListOf<Map<String, Any?>>()
        while (rs.next()) {
            val totalRuns = rs.getInt("total_runs")
            val failedRuns = rs.getInt("failed_runs")
            // Zero total runs gives 0.0 instead of dividing by zero. For example, 3 failed runs
            // out of 12 gives 0.25.
            val flakyRate = if (totalRuns > 0) failedRuns.toDouble() / totalRuns else 0.0
            // For job api, class FooTest and test bar, the id is api:FooTest:bar. The prevStatus
            // key is read from the prev_recent_status column.
            results.add(
                mapOf(
                    "id" to "${rs.getString("job_name")}:${rs.getString("class_name")}:${rs.getString("test_name")}",
                    "jobName" to rs.getString("job_name"),
                    "className" to rs.getString("class_name"),
                    "testName" to rs.getString("test_name"),
                    "flakyRate" to flakyRate,
                    "failedRuns" to failedRuns,
                    "totalRuns" to totalRuns,
                    "transitionCount" to rs.getInt("transition_count"),
                    "lastStatus" to rs.getString("last_status"),
                    "prevStatus" to rs.getString("prev_recent_status"),
                    "hasPassToFail" to rs.getBoolean("has_pass_to_fail"),
                    "hasFailToPass" to rs.getBoolean("has_fail_to_pass"),
                )
            )
        }
        stmt.closeIfPossible()
        return results
    }
}
