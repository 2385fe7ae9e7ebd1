/*
 * Reads the tags recorded for one test, matched by both class name and test name, as a closure run
 * inside a database transaction.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.TestTagsTable
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.selectAll

internal class TriageRepositoryGetTestTagsClosure(
    private val className: String,
    private val testName: String
) : (Transaction) -> List<String> {
    /**
     * No order is applied to the rows, and a test with no matching rows yields an empty list.
     */
    override fun invoke(tx: Transaction): List<String> =
        TestTagsTable.selectAll()
            .where {
                (TestTagsTable.className eq className) and
                        (TestTagsTable.testName eq testName)
            }
            .map { it[TestTagsTable.tag] }
}
