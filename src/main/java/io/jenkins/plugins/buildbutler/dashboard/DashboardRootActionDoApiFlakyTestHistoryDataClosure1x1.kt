/*
 * Fetches the recent run history of one test in one job as a list of maps, one per test case row
 * joined to its build. Job, class and test names are bound as parameters, while the seedFilter
 * text is inserted into the WHERE clause as it stands. Rows are gathered inside the exec callback
 * and returned after it finishes.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.TextColumnType
import org.jetbrains.exposed.sql.Transaction

internal class DashboardRootActionDoApiFlakyTestHistoryDataClosure1x1(
    private val jobName: String,
    private val className: String,
    private val testName: String,
    private val seedFilter: String,
) : (Transaction) -> List<Map<String, Any?>> {
    override fun invoke(tx: Transaction): List<Map<String, Any?>> {
        val results = mutableListOf<Map<String, Any?>>()
        // seedFilter sits after the archived check and before ORDER BY, so it must read as a
        // continuation of the WHERE clause. At most the 30 newest non-archived builds come back,
        // and the three placeholders bind jobName, className and testName in that order.
        tx.exec(
            """
                    SELECT
                        tc.id,
                        tc.status,
                        tc.duration,
                        tc.error_message,
                        tc.stack_trace,
                        b.id AS build_id,
                        b.build_number,
                        b.started_at
                    FROM test_cases tc
                    INNER JOIN builds b ON b.id = tc.build_id
                    WHERE b.job_name = ?
                        AND tc.class_name = ?
                        AND tc.test_name = ?
                        AND b.is_archived = false
                        $seedFilter
                    ORDER BY b.started_at DESC
                    LIMIT 30
                """.trimIndent(),
            listOf(
                TextColumnType() to jobName,
                TextColumnType() to className,
                TextColumnType() to testName,
            )
        ) { rs ->
            while (rs.next()) {
                // JDBC getDouble and getInt return 0 for SQL NULL, so a missing duration or build
                // number shows as 0 rather than null.
                results.add(
                    mapOf(
                        "id" to rs.getString("id"),
                        "status" to rs.getString("status"),
                        "duration" to rs.getDouble("duration"),
                        "errorMessage" to rs.getString("error_message"),
                        "stackTrace" to rs.getString("stack_trace"),
                        "buildId" to rs.getString("build_id"),
                        "buildNumber" to rs.getInt("build_number"),
                        "startedAt" to rs.getString("started_at"),
                    )
                )
            }
        }
        return results
    }
}
