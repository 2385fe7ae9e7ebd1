/*
 * Copies each TestCaseRow field into the matching TestCasesTable column of a batch-insert
 * statement. It is a stateless object, so one shared instance can serve every batch.
 */
package io.jenkins.plugins.buildbutler.db

import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import org.jetbrains.exposed.sql.statements.BatchInsertStatement

/*
 * BatchInsert lambda for test_cases rows.
 */
internal object SeedDataGeneratorSeedClosure2x4 : (BatchInsertStatement, TestCaseRow) -> Unit {
    override fun invoke(
        stmt: BatchInsertStatement,
        c: TestCaseRow,
    ) {
        stmt[TestCasesTable.id] = c.id
        stmt[TestCasesTable.suiteId] = c.suiteId
        stmt[TestCasesTable.buildId] = c.buildId
        stmt[TestCasesTable.className] = c.className
        stmt[TestCasesTable.testName] = c.testName
        stmt[TestCasesTable.status] = c.status
        stmt[TestCasesTable.duration] = c.duration
        stmt[TestCasesTable.errorMessage] = c.errorMessage
        // TestCaseRow has no stack-trace field, so this column is always null, while errorMessage
        // passes through whatever the row holds.
        stmt[TestCasesTable.stackTrace] = null
    }
}
