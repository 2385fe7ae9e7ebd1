/*
 * Recomputes the flaky-test record for one job, class and test from its recent results, and reads
 * stored records back as maps. computeAndUpsertFlaky loads the test's statuses within a window of
 * days, counts failures and pass/non-pass flips, then deletes, updates or inserts the
 * FlakyTestsTable row. getFlakyTests runs a query object inside DatabaseManager.transaction, and
 * toMap turns a FlakyTestsTable row into a map keyed by column name.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.FlakyTestsTable
import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.innerJoin
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import java.time.LocalDateTime
import java.util.UUID

object FlakyTestRepository {

    fun computeAndUpsertFlaky(jobName: String, className: String, testName: String, config: FlakyTestConfig): Unit =
        DatabaseManager.transaction {
            // The window is measured back from the current local time, and greaterEq keeps a run
            // made exactly at the cutoff.
            val since = LocalDateTime.now().minusDays(config.windowSize.toLong())
            // Ascending createdAt order matters because the transition count compares each run
            // with the one just before it in time.
            val recentResults = TestCasesTable.innerJoin(BuildsTable, { TestCasesTable.buildId }, { BuildsTable.id })
                .select(TestCasesTable.status)
                .where {
                    (TestCasesTable.className eq className) and
                    (TestCasesTable.testName eq testName) and
                    (BuildsTable.jobName eq jobName) and
                    (TestCasesTable.createdAt greaterEq since)
                }
                .orderBy(TestCasesTable.createdAt, SortOrder.ASC)
                .map { it[TestCasesTable.status] }

            val total = recentResults.size
            // With no runs in the window nothing is written or deleted, so any existing flaky row
            // is left as it was.
            if (total == 0) return@transaction

            // Only FAILED and ERROR count as failures; any other non-PASSED status, such as
            // SKIPPED, adds to total but not to failed.
            val failed = recentResults.count { it == "FAILED" || it == "ERROR" }
            // A flip is any step between PASSED and a non-PASSED status; for example, PASSED,
            // FAILED, PASSED, PASSED, ERROR gives 3 flips.
            val transitions = recentResults.zipWithNext().count { (prev, curr) ->
                (prev == "PASSED") != (curr == "PASSED")
            }

            val flakyRate = failed.toDouble() / total * 100.0
            // For those five runs the rate is 2/5*100 = 40.0; with a reliabilityThreshold of 90
            // the limit is 10, so the test counts as flaky only if 3 reaches transitionThreshold.
            val isFlaky = transitions >= config.transitionThreshold || (flakyRate > 0 && flakyRate < (100 - config.reliabilityThreshold))

            // A non-flaky result removes the stored row, so tests that have become stable drop out
            // of the list.
            if (!isFlaky && total > 0) {
                FlakyTestsTable.deleteWhere {
                    (FlakyTestsTable.jobName eq jobName) and
                    (FlakyTestsTable.className eq className) and
                    (FlakyTestsTable.testName eq testName)
                }
                return@transaction
            }

            // Existence is checked by the job, class and test triple, which the update and delete
            // also use as their key.
            val existing = FlakyTestsTable.selectAll()
                .where {
                    (FlakyTestsTable.jobName eq jobName) and
                    (FlakyTestsTable.className eq className) and
                    (FlakyTestsTable.testName eq testName)
                }
                .firstOrNull()

            if (existing != null) {
                FlakyTestsTable.update({
                    (FlakyTestsTable.jobName eq jobName) and
                    (FlakyTestsTable.className eq className) and
                    (FlakyTestsTable.testName eq testName)
                }) {
                    it[FlakyTestsTable.flakyRate] = flakyRate
                    it[FlakyTestsTable.totalRuns] = total
                    it[FlakyTestsTable.failedRuns] = failed
                    it[FlakyTestsTable.windowDays] = config.windowSize
                    it[FlakyTestsTable.updatedAt] = LocalDateTime.now().toString()
                }
            } else {
                FlakyTestsTable.insert {
                    // Each new row gets a random UUID string as its id.
                    it[FlakyTestsTable.id] = UUID.randomUUID().toString()
                    it[FlakyTestsTable.jobName] = jobName
                    it[FlakyTestsTable.className] = className
                    it[FlakyTestsTable.testName] = testName
                    it[FlakyTestsTable.flakyRate] = flakyRate
                    it[FlakyTestsTable.totalRuns] = total
                    it[FlakyTestsTable.failedRuns] = failed
                    it[FlakyTestsTable.windowDays] = config.windowSize
                    // updatedAt is stored as the ISO-like string from LocalDateTime.toString, not
                    // as a timestamp column value.
                    it[FlakyTestsTable.updatedAt] = LocalDateTime.now().toString()
                }
            }
        }

    fun getFlakyTests(jobName: String? = null): List<Map<String, Any?>> =
        DatabaseManager.transaction(FlakyTestRepositoryGetFlakyTestsClosure(jobName))

    /**
     * Map keys match the property names of the FlakyTestsTable columns so callers can read fields
     * by name.
     */
    internal fun ResultRow.toMap(): Map<String, Any?> = mapOf(
        "id" to this[FlakyTestsTable.id],
        "jobName" to this[FlakyTestsTable.jobName],
        "className" to this[FlakyTestsTable.className],
        "testName" to this[FlakyTestsTable.testName],
        "flakyRate" to this[FlakyTestsTable.flakyRate],
        "totalRuns" to this[FlakyTestsTable.totalRuns],
        "failedRuns" to this[FlakyTestsTable.failedRuns],
        "windowDays" to this[FlakyTestsTable.windowDays],
        "updatedAt" to this[FlakyTestsTable.updatedAt],
    )
}
