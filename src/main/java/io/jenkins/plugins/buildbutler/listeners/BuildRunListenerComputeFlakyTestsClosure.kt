package io.jenkins.plugins.buildbutler.listeners

import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.FlakyTestsTable
import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import java.time.Instant
import java.util.UUID
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.upsert

/**
 * Aggregation task that analyzes historical test results of a job
 * to determine test flakiness (tests failing and succeeding non-deterministically).
 *
 * Aggregation metrics:
 *  - Rolling 30-day historical window.
 *  - Flaky condition: tests marked FAILED/ERROR and PASSED at least once each in the window.
 *  - Flaky score implementation: flakyRate = failedRuns / totalRuns.
 *
 * @property jobName Jenkins item full name to analyze.
 */
class BuildRunListenerComputeFlakyTestsClosure(
    private val jobName: String
) : (Transaction) -> Unit {

    /**
     * Executes aggregation analysis within a database [Transaction] context.
     */
    override fun invoke(transaction: Transaction) {
        // Start of the rolling window as an ISO-8601 UTC string. For example, a 30-day window
        // subtracts 30 × 24 × 3600 = 2,592,000 seconds. The query compares it to `startedAt` as a
        // string, so this relies on `startedAt` being stored in the same `Instant.toString()`
        // form.
        val windowStart = Instant.now()
            .minusSeconds(BuildRunListener.FLAKY_WINDOW_DAYS * 24L * 3600)
            .toString()

        // Fetch recent test cases joined with builds to filter by job name
        val testCases = TestCasesTable
            .innerJoin(BuildsTable)
            .selectAll()
            .where {
                (BuildsTable.jobName eq jobName) and
                        (BuildsTable.startedAt greaterEq windowStart)
            }
            .map {
                // Only class, test name and status are kept. Build identity is dropped, so each
                // row counts as one run.
                Triple(
                    it[TestCasesTable.className],
                    it[TestCasesTable.testName],
                    it[TestCasesTable.status]
                )
            }

        // The same test name under two classes forms two groups and two flaky rows.
        val testGroups = testCases.groupBy { Pair(it.first, it.second) }

        for ((test, runs) in testGroups) {
            val (className, testName) = test
            val totalRuns = runs.size
            // Statuses other than FAILED, ERROR and PASSED (for example SKIPPED) still count
            // toward `totalRuns`. They lower the rate without making a test flaky.
            val failedRuns = runs.count { it.third == "FAILED" || it.third == "ERROR" }
            val passedRuns = runs.count { it.third == "PASSED" }

            // Test is flaky if failed and passed at least once in the window
            if (failedRuns > 0 && passedRuns > 0) {
                // For example, 2 failed, 5 passed and 3 skipped runs give 2 / 10 = 0.2.
                val flakyRate = failedRuns.toDouble() / totalRuns

                // Deterministic flaky ID combining job and class/test names
                val flakyId = UUID.nameUUIDFromBytes(
                    "$jobName::$className::$testName".toByteArray()
                ).toString()

                // The id is derived from job, class and test, so each run overwrites the same row.
                // Rows for tests that stop being flaky are not touched here.
                FlakyTestsTable.upsert {
                    it[FlakyTestsTable.id] = flakyId
                    it[FlakyTestsTable.jobName] = this@BuildRunListenerComputeFlakyTestsClosure.jobName
                    it[FlakyTestsTable.className] = className
                    it[FlakyTestsTable.testName] = testName
                    it[FlakyTestsTable.flakyRate] = flakyRate
                    it[FlakyTestsTable.totalRuns] = totalRuns
                    it[FlakyTestsTable.failedRuns] = failedRuns
                    it[FlakyTestsTable.windowDays] = BuildRunListener.FLAKY_WINDOW_DAYS
                    it[FlakyTestsTable.updatedAt] = Instant.now().toString()
                }
            }
        }
    }
}
