/*
 * Builds the condition that matches one test's triage note by build id, class name and test name,
 * as a function from an SqlExpressionBuilder to a Boolean operation.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.TestTriageNotesTable
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.and

@Suppress("ktlint:standard:filename")
internal class TriageRepositoryUpsertTestTriageNoteExistingClosure1x1(
    private val buildId: String,
    private val className: String,
    private val testName: String
) : (SqlExpressionBuilder) -> Op<Boolean> {
    /**
     * with(builder) brings eq into scope, and all three equalities must hold.
     */
    override fun invoke(builder: SqlExpressionBuilder): Op<Boolean> =
        with(builder) {
            ((TestTriageNotesTable.buildId eq buildId) and
                (TestTriageNotesTable.className eq className)) and
                (TestTriageNotesTable.testName eq testName)
        }
}
