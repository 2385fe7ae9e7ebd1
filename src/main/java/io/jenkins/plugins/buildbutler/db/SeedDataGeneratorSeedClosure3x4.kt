/*
 * Copies each field of a test-case record into one test-cases batch-insert row. As a stateless
 * object, a single instance can serve every batch. The nullable error message and stack trace are
 * written exactly as given, so cases without failures store nulls.
 */
package io.jenkins.plugins.buildbutler.db

import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import org.jetbrains.exposed.sql.statements.BatchInsertStatement

internal object SeedDataGeneratorSeedClosure3x4 : (BatchInsertStatement, SeedDataGeneratorSeed3PipelineTestCase) -> Unit {
    override fun invoke(batchInsert: BatchInsertStatement, c: SeedDataGeneratorSeed3PipelineTestCase) {
        batchInsert[TestCasesTable.id] = c.id
        batchInsert[TestCasesTable.suiteId] = c.suiteId
        batchInsert[TestCasesTable.buildId] = c.buildId
        batchInsert[TestCasesTable.className] = c.className
        batchInsert[TestCasesTable.testName] = c.testName
        batchInsert[TestCasesTable.status] = c.status
        batchInsert[TestCasesTable.duration] = c.duration
        batchInsert[TestCasesTable.errorMessage] = c.errorMessage
        batchInsert[TestCasesTable.stackTrace] = c.stackTrace
    }
}
