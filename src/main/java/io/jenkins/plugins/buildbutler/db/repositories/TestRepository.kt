/*
 * Stores and reads JUnit-style test suite and test case rows, and each public method runs its work
 * inside DatabaseManager.transaction. Inserts, the suite lookup and the history lookup hand their
 * arguments to closure objects; case lookup, the summary and the trend query run inline.
 * toSuiteMap and toCaseMap turn result rows into string-keyed maps and render createdAt as text.
 * The trend query uses raw SQL on the current transaction's connection, so it only works inside
 * the transaction block.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import io.jenkins.plugins.buildbutler.db.tables.TestSuitesTable
import java.time.LocalDate
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.TextColumnType
import org.jetbrains.exposed.sql.avg
import org.jetbrains.exposed.sql.castTo
import org.jetbrains.exposed.sql.count
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.TransactionManager

object TestRepository {

    fun insertTestSuite(
        id: String,
        buildId: String,
        name: String,
        totalCount: Int,
        passCount: Int,
        failCount: Int,
        skipCount: Int,
        duration: Double
    ): String = DatabaseManager.transaction(
        TestRepositoryInsertTestSuiteClosure(id, buildId, name, totalCount, passCount, failCount, skipCount, duration)
    )

    /**
     * Each map in cases describes one test case; the closure takes the cases first, then suiteId
     * and buildId, which is not the order of this method's parameters.
     */
    fun insertTestCases(suiteId: String, buildId: String, cases: List<Map<String, Any?>>): Unit =
        DatabaseManager.transaction(TestRepositoryInsertTestCasesClosure(cases, suiteId, buildId))

    fun getTestSuitesByBuildId(buildId: String): List<Map<String, Any?>> {
        return DatabaseManager.transaction(TestRepositoryGetTestSuitesByBuildIdClosure(buildId))
    }

    fun getTestCasesByBuildId(buildId: String): List<Map<String, Any?>> {
        return DatabaseManager.transaction {
            TestCasesTable
                .selectAll()
                .where { TestCasesTable.buildId eq buildId }
                .map { it.toCaseMap() }
        }
    }

    /**
     * Runs two queries over all test cases: one for the total count and the average duration, one
     * for the count of PASSED cases.
     */
    fun getTestHealthSummary(): Map<String, Any?> {
        return DatabaseManager.transaction {
            val totalRow = TestCasesTable
                .select(TestCasesTable.id.count(), TestCasesTable.duration.avg())
                .firstOrNull()

            // An empty result falls back to 0L, so the later division is skipped.
            val total = totalRow?.get(TestCasesTable.id.count()) ?: 0L
            val passed = TestCasesTable
                .select(TestCasesTable.id.count())
                .where { TestCasesTable.status.castTo<String>(TextColumnType()) eq "PASSED" }
                .firstOrNull()?.get(TestCasesTable.id.count()) ?: 0L
            // AVG is null when there are no rows, giving 0.0.
            val avgDur = totalRow?.get(TestCasesTable.duration.avg())?.toDouble() ?: 0.0

            mapOf(
                "totalTests" to total,
                "passedTests" to passed,
                "passRate" to if (total > 0) (passed.toDouble() / total * 100.0) else 0.0,
                "avgDuration" to avgDur
            )
        }
    }

    fun getTestHealthTrend(from: String? = null, to: String? = null, days: Int? = null): List<Map<String, Any?>> {
        return DatabaseManager.transaction {
            // An explicit from wins over days; with neither, the window starts 30 days before
            // today. LocalDate.parse expects ISO yyyy-MM-dd and throws on other text.
            val fromDate = when {
                from != null -> LocalDate.parse(from)
                days != null -> LocalDate.now().minusDays(days.toLong())
                else -> LocalDate.now().minusDays(30L)
            }
            val toDate = if (to != null) LocalDate.parse(to) else LocalDate.now()

            // The upper bound is the start of the day after toDate and is exclusive, so cases from
            // all of toDate are counted. Days with no cases produce no row.
            val sql = """
                SELECT CAST(created_at AS DATE) AS d,
                       COUNT(*) AS total,
                       SUM(CASE WHEN status = 'PASSED' THEN 1 ELSE 0 END) AS passed,
                       SUM(CASE WHEN status = 'FAILED' THEN 1 ELSE 0 END) AS failed,
                       SUM(CASE WHEN status = 'SKIPPED' THEN 1 ELSE 0 END) AS skipped
                FROM test_cases
                WHERE created_at >= '${fromDate.atStartOfDay()}'
                  AND created_at < '${toDate.plusDays(1).atStartOfDay()}'
                GROUP BY CAST(created_at AS DATE)
                ORDER BY d ASC
            """.trimIndent()

            // TransactionManager.current() needs an open transaction, which the enclosing block
            // supplies.
            val conn = TransactionManager.current().connection
            val stmt = conn.prepareStatement(sql, false)
            val rs = stmt.executeQuery()
            val results = mutableListOf<Map<String, Any?>>()
            while (rs.next()) {
                // Rows come back in ascending date order; total is read as Long and the per-status
                // sums as Int.
                results += mapOf(
                    "date" to rs.getString("d"),
                    "total" to rs.getLong("total"),
                    "passed" to rs.getInt("passed"),
                    "failed" to rs.getInt("failed"),
                    "skipped" to rs.getInt("skipped")
                )
            }
            // The statement is closed before the list is returned.
            stmt.closeIfPossible()
            results
        }
    }

    fun getTestHistory(pattern: String, limit: Int): List<Map<String, Any?>> =
        DatabaseManager.transaction(TestRepositoryGetTestHistoryClosure(pattern, limit))

    internal fun ResultRow.toSuiteMap() = mapOf(
        "id" to this[TestSuitesTable.id],
        "buildId" to this[TestSuitesTable.buildId],
        "name" to this[TestSuitesTable.name],
        "totalCount" to this[TestSuitesTable.totalCount],
        "passCount" to this[TestSuitesTable.passCount],
        "failCount" to this[TestSuitesTable.failCount],
        "skipCount" to this[TestSuitesTable.skipCount],
        "duration" to this[TestSuitesTable.duration],
        "createdAt" to this[TestSuitesTable.createdAt].toString()
    )

    internal fun ResultRow.toCaseMap() = mapOf(
        "id" to this[TestCasesTable.id],
        "suiteId" to this[TestCasesTable.suiteId],
        "buildId" to this[TestCasesTable.buildId],
        "className" to this[TestCasesTable.className],
        "testName" to this[TestCasesTable.testName],
        "status" to this[TestCasesTable.status],
        "duration" to this[TestCasesTable.duration],
        "errorMessage" to this[TestCasesTable.errorMessage],
        "stackTrace" to this[TestCasesTable.stackTrace],
        "createdAt" to this[TestCasesTable.createdAt].toString()
    )
}
