/*
 * Bulk-inserts test-case rows for one suite and build from loosely typed maps. Every row gets the
 * given suiteId and buildId and a timestamp taken as it is built.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import java.time.LocalDateTime
import java.util.UUID
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.batchInsert

/**
 * Lambda: bulk-inserts test cases into TestCasesTable.
 */
class TestRepositoryInsertTestCasesClosure(
    private val cases: List<Map<String, Any?>>,
    private val suiteId: String,
    private val buildId: String,
) : (Transaction) -> Unit {

    override fun invoke(transaction: Transaction) {
        TestCasesTable.batchInsert(cases) { case ->
            val caseId = case["id"] as? String ?: UUID.randomUUID().toString()
            // A missing or non-string id gets a fresh random UUID, while a string id supplied by
            // the caller is kept.
            this[TestCasesTable.id] = caseId
            this[TestCasesTable.suiteId] = suiteId
            this[TestCasesTable.buildId] = buildId
            // className, testName and status must be present as strings; a missing or wrongly
            // typed value throws and fails the batch.
            this[TestCasesTable.className] = case["className"] as String
            this[TestCasesTable.testName] = case["testName"] as String
            this[TestCasesTable.status] = case["status"] as String
            // duration may be any Number, so an Int 3 becomes 3.0; a null value throws.
            this[TestCasesTable.duration] = (case["duration"] as Number).toDouble()
            // errorMessage and stackTrace become null when they are missing or are not strings.
            this[TestCasesTable.errorMessage] = case["errorMessage"] as? String
            this[TestCasesTable.stackTrace] = case["stackTrace"] as? String
            // now() is read once per row, so rows in one batch can carry slightly different times.
            this[TestCasesTable.createdAt] = LocalDateTime.now()
        }
    }
}
