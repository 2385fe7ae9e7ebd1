/*
 * Runs a paged test-history query for the dashboard API and wraps the rows with paging details.
 * The invoke method first runs countSql on the current transaction's connection to get the overall
 * row count, then runs dataSql for the rows of one page. It returns a map with "data" (one map per
 * test) and "pagination" (total, totalPages, page, pageSize). Both SQL strings arrive ready to
 * run, and page and pageSize are only echoed back and used for the page count.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.TransactionManager

internal class DashboardRootActionDoApiTestHistoryListDataClosure1x1(
    private val countSql: String,
    private val dataSql: String,
    private val pageSize: Int,
    private val page: Int
) : (Transaction) -> Map<String, Any> {
    /**
     * Both statements run on the connection of the transaction active on this thread, prepared
     * without asking for generated keys.
     */
    override fun invoke(transaction: Transaction): Map<String, Any> {
        val conn = TransactionManager.current().connection
        var total = 0L
        // Reads column "cnt" from the first row only, so an empty count result leaves total at 0.
        conn.prepareStatement(countSql, false).executeQuery().let { crs -> if (crs.next()) total = crs.getLong("cnt") }
        conn.prepareStatement(dataSql, false).executeQuery().let { rs ->
            val results = mutableListOf<Map<String, Any?>>()
            while (rs.next()) results.add(mapOf(
                "className" to rs.getString("class_name"),
                "testName" to rs.getString("test_name"),
                "totalRuns" to rs.getInt("total_runs"),
                "passedRuns" to rs.getInt("passed_runs"),
                "failedRuns" to rs.getInt("failed_runs"),
                "skippedRuns" to rs.getInt("skipped_runs"),
                "passRate" to rs.getDouble("pass_rate"),
                "avgDuration" to rs.getDouble("avg_duration"),
                "lastStatus" to rs.getString("last_status"),
                "lastJobName" to rs.getString("last_job_name"),
                "lastBuildNumber" to rs.getInt("last_build_number"),
                "lastBuildId" to rs.getString("last_build_id"),
                "lastStartedAt" to rs.getString("last_started_at"),
                "lastDuration" to rs.getDouble("last_duration"),
                "tags" to (rs.getString("tags") ?: "")
            ))
            // totalPages rounds up, so pageSize must be positive: total 45 with pageSize 20 gives
            // (45 + 19) / 20 = 3, and total 0 gives 0. This return leaves invoke from inside the
            // let block.
            return mapOf("data" to results, "pagination" to mapOf("total" to total, "totalPages" to ((total + pageSize - 1) / pageSize), "page" to page, "pageSize" to pageSize))
        }
    }
}
