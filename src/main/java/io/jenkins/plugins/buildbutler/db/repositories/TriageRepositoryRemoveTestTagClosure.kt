/*
 * Deletes one tag from one test, matching class name, test name and tag together, as a closure run
 * inside a transaction.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.TestTagsTable
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere

internal class TriageRepositoryRemoveTestTagClosure(
    private val className: String,
    private val testName: String,
    private val tag: String
) : (Transaction) -> Unit {
    override fun invoke(tx: Transaction) {
        // The qualified this is needed because the deleteWhere lambda has the table as its
        // receiver, so plain className, testName and tag would name its columns; an absent tag
        // deletes nothing.
        TestTagsTable.deleteWhere {
            (TestTagsTable.className eq this@TriageRepositoryRemoveTestTagClosure.className) and
                    (TestTagsTable.testName eq this@TriageRepositoryRemoveTestTagClosure.testName) and
                    (TestTagsTable.tag eq this@TriageRepositoryRemoveTestTagClosure.tag)
        }
    }
}
