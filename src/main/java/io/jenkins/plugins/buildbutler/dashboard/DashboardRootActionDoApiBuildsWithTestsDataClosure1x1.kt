/*
 * Runs a raw SQL query on the current transaction's JDBC connection and turns each result row into
 * a map with camelCase keys, giving a list of builds with their test counts. The query must return
 * the columns id, job_name, build_number, status, duration, started_at, branch, test_total,
 * test_pass and test_fail, or the getters throw.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.TransactionManager

internal class DashboardRootActionDoApiBuildsWithTestsDataClosure1x1(
    private val sql: String,
) : (Transaction) -> List<Map<String, Any?>> {
    override fun invoke(transaction: Transaction): List<Map<String, Any?>> {
        val connection = TransactionManager.current().connection
        val stmt = connection.prepareStatement(sql, false)
        val resultSet = stmt.executeQuery()
        val rows = mutableListOf<Map<String, Any?>>()
        while (resultSet.next()) {
            // getInt reads SQL NULL as 0, so a build without test data shows zero counts rather
            // than null.
            rows.add(
                mapOf(
                    "id" to resultSet.getString("id"),
                    "jobName" to resultSet.getString("job_name"),
                    "buildNumber" to resultSet.getInt("build_number"),
                    "status" to resultSet.getString("status"),
                    "duration" to resultSet.getInt("duration"),
                    "startedAt" to resultSet.getString("started_at"),
                    "branch" to resultSet.getString("branch"),
                    "testTotal" to resultSet.getInt("test_total"),
                    "testPass" to resultSet.getInt("test_pass"),
                    "testFail" to resultSet.getInt("test_fail"),
                ),
            )
        }
        stmt.closeIfPossible()
        return rows
    }
}
