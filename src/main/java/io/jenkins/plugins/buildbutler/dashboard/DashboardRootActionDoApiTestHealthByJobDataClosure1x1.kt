/*
 * Runs a caller-supplied SQL query and turns each result row into a map of test health figures for
 * a job and its server. The query must return every aliased column read here, and each row becomes
 * one map.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.TransactionManager

class DashboardRootActionDoApiTestHealthByJobDataClosure1x1(
    private val sql: String,
) : (Transaction) -> List<Map<String, Any>> {
    override fun invoke(transaction: Transaction): List<Map<String, Any>> {
        val conn = TransactionManager.current().connection
        val rs = conn.prepareStatement(sql, false).executeQuery()
        val rows = mutableListOf<Map<String, Any>>()
        while (rs.next()) {
            val totalTests = rs.getLong("total_tests")
            val passCount = rs.getLong("pass_count")
            val failCount = rs.getLong("fail_count")
            val skipCount = rs.getLong("skip_count")
            // Unlike the summary's percentages, passRate here is a fraction from 0 to 1; for
            // example, 90 passes out of 120 tests gives 0.75, and zero tests gives 0.0.
            val passRate = if (totalTests > 0) passCount.toDouble() / totalTests else 0.0

            rows.add(mapOf(
                "jobName" to rs.getString("job_name"),
                "server" to rs.getString("jenkins_instance_id"),
                "totalTests" to totalTests,
                "passCount" to passCount,
                "failCount" to failCount,
                "skipCount" to skipCount,
                "passRate" to passRate,
                "avgDuration" to rs.getDouble("avg_dur"),
                "buildCount" to rs.getLong("build_count"),
            ))
        }
        return rows
    }
}
