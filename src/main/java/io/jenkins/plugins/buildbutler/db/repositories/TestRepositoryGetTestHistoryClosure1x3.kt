/*
 * Builds the WHERE condition for test history lookups.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.or

/** LIKE pattern filter: on the test name or the class name. */
internal class TestRepositoryGetTestHistoryClosure1x3(
    private val likePattern: String
) : (SqlExpressionBuilder) -> Op<Boolean> {
    /**
     * A case matches when either its test name or its class name matches likePattern. Any % or _
     * wildcards must already be in the pattern.
     */
    override fun invoke(builder: SqlExpressionBuilder): Op<Boolean> = with(builder) {
        (TestCasesTable.testName like likePattern) or
                (TestCasesTable.className like likePattern)
    }
}
