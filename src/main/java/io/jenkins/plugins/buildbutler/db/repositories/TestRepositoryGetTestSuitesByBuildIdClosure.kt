package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.TestSuitesTable
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.selectAll

/**
 * Lambda: returns all test suites for a given buildId, mapped to Maps.
 */
class TestRepositoryGetTestSuitesByBuildIdClosure(
    private val buildId: String,
) : (Transaction) -> List<Map<String, Any?>> {

    /**
     * Returns every suite with this buildId in no set order. An unknown id yields an empty list.
     */
    override fun invoke(transaction: Transaction): List<Map<String, Any?>> =
        TestSuitesTable.selectAll().where { TestSuitesTable.buildId eq buildId }.map { with(TestRepository) { it.toSuiteMap() } }
}
