/*
 * Builds the where condition that matches FlakyTestsTable rows for one job name.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.FlakyTestsTable
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder

// Restricts flaky test rows to the given job.
internal class FlakyTestRepositoryGetFlakyTestsClosure1x1(private val jobName: String) : (SqlExpressionBuilder) -> Op<Boolean> {
    /**
     * with(where) puts eq in scope for the job name comparison.
     */
    override fun invoke(where: SqlExpressionBuilder): Op<Boolean> =
        with(where) { FlakyTestsTable.jobName eq jobName }
}
