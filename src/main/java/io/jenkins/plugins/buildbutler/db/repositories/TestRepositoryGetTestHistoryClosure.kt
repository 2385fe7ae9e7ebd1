/*
 * Queries test cases inner-joined to their builds, filtered by a condition built from the search
 * text. Results are sorted newest first and capped at the given row count. Each row becomes a
 * string-keyed map that also carries the build's job name, number and status.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.innerJoin
import org.jetbrains.exposed.sql.selectAll

/**
 * Lambda: returns test case run history matching a pattern, joined with build info.
 *
 * @param pattern Text to search for; wrapped with % for a LIKE match.
 * @param limit Max rows to return.
 */
class TestRepositoryGetTestHistoryClosure(
    private val pattern: String,
    private val limit: Int,
) : (Transaction) -> List<Map<String, Any?>> {

    override fun invoke(transaction: Transaction): List<Map<String, Any?>> {
        // The text is surrounded with %, so "Login" becomes "%Login%".
        val likePattern = "%$pattern%"
        // The join uses only the columns given by TestRepositoryGetTestHistoryClosure1x1 and
        // TestRepositoryGetTestHistoryClosure1x2, so a test case with no matching build row drops
        // out. Sorting by createdAt descending comes before limit, so limit 50 yields the 50
        // latest runs.
        return TestCasesTable
            .innerJoin(BuildsTable,
                                           onColumn = TestRepositoryGetTestHistoryClosure1x1,
                                           otherColumn = TestRepositoryGetTestHistoryClosure1x2)
            .selectAll()
            .where(TestRepositoryGetTestHistoryClosure1x3(likePattern))
            .orderBy(TestCasesTable.createdAt, SortOrder.DESC)
            .limit(limit)
            .map {
                // createdAt is turned into a string, while the other values keep their column
                // types; the last three keys come from the joined build row.
                mapOf(
                    "id" to it[TestCasesTable.id],
                    "suiteId" to it[TestCasesTable.suiteId],
                    "buildId" to it[TestCasesTable.buildId],
                    "className" to it[TestCasesTable.className],
                    "testName" to it[TestCasesTable.testName],
                    "status" to it[TestCasesTable.status],
                    "duration" to it[TestCasesTable.duration],
                    "errorMessage" to it[TestCasesTable.errorMessage],
                    "stackTrace" to it[TestCasesTable.stackTrace],
                    "createdAt" to it[TestCasesTable.createdAt].toString(),
                    "jobName" to it[BuildsTable.jobName],
                    "buildNumber" to it[BuildsTable.buildNumber],
                    "buildStatus" to it[BuildsTable.status]
                )
            }
    }
}
