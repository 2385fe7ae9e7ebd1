/*
 * Computes dashboard summary figures inside an Exposed transaction by running three raw SQL
 * queries on the current connection. The build and test queries bind the same half-open date
 * window as parameters and append the same seedFilter text, so both describe the same set of
 * non-archived builds. The flaky-test count uses its own flakySeedFilter and no date window. All
 * results come back as one flat map of counts and percentages.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.TransactionManager

// Dashboard summary: build counts, test pass rate and flaky test count
class DashboardRootActionDoApiSummaryDataClosure1x1(
    private val since: String,
    private val untilExcl: String,
    private val seedFilter: String,
    private val flakySeedFilter: String,
) : (Transaction) -> Map<String, Any> {
    override fun invoke(transaction: Transaction): Map<String, Any> {
        val conn = TransactionManager.current().connection
        // Build counts
        val bSql = """
                    SELECT COUNT(*) AS total,
                           SUM(CASE WHEN status = 'SUCCESS' THEN 1 ELSE 0 END) AS success_count,
                           AVG(duration) AS avg_dur
                    FROM builds b
                    WHERE b.started_at >= ? AND b.started_at < ?
                      AND b.is_archived = false
                      $seedFilter
                """.trimIndent()
        // Parameters 1 and 2 bind the inclusive start and the exclusive end of the window,
        // matching the >= and < in the SQL.
        val bStmt = conn.prepareStatement(bSql, false)
        bStmt.set(1, since)
        bStmt.set(2, untilExcl)
        val brs = bStmt.executeQuery()
        // An aggregate query without GROUP BY returns exactly one row even when no builds match,
        // so the result of next() is not checked.
        brs.next()
        val totalBuilds = brs.getLong("total")
        val successBuilds = brs.getLong("success_count")
        // When no builds match, AVG yields NULL, which getDouble reads as 0.0.
        val avgDurationVal = brs.getDouble("avg_dur")
        // Percentage from 0 to 100; for example, 45 successes out of 60 builds gives 75.0, and
        // zero builds gives 0.0 instead of dividing by zero.
        val successRate = if (totalBuilds > 0) (successBuilds.toDouble() / totalBuilds * 100) else 0.0

        // Test pass rate
        val tSql = """
                    SELECT COALESCE(SUM(ts.total_count), 0) AS total_tests,
                           COALESCE(SUM(ts.pass_count), 0) AS passed_tests
                    FROM test_suites ts
                    INNER JOIN builds b ON ts.build_id = b.id
                    WHERE b.started_at >= ? AND b.started_at < ?
                      AND b.is_archived = false
                      $seedFilter
                """.trimIndent()
        val tStmt = conn.prepareStatement(tSql, false)
        tStmt.set(1, since)
        tStmt.set(2, untilExcl)
        val trs = tStmt.executeQuery()
        trs.next()
        val totalTests = trs.getLong("total_tests")
        val passedTests = trs.getLong("passed_tests")
        val testPassRate = if (totalTests > 0) (passedTests.toDouble() / totalTests * 100) else 0.0

        // Flaky test count
        val fSql = "SELECT COUNT(*) AS cnt FROM flaky_tests $flakySeedFilter"
        val frs = conn.prepareStatement(fSql, false).executeQuery()
        frs.next()
        val flakyTestCount = frs.getLong("cnt")

        return mapOf(
            "totalBuilds" to totalBuilds,
            "successBuilds" to successBuilds,
            "successRate" to successRate,
            "avgDuration" to avgDurationVal,
            "totalTests" to totalTests,
            "passedTests" to passedTests,
            "testPassRate" to testPassRate,
            "flakyTestCount" to flakyTestCount
        )
    }
}
