package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import org.jetbrains.exposed.sql.Expression

/** Join key on the TestCasesTable side: the build id of the test. */
internal object TestRepositoryGetTestHistoryClosure1x1 : (TestCasesTable) -> Expression<*> {
    /**
     * Paired with the key in 1x2 to join test cases to their builds.
     */
    override fun invoke(table: TestCasesTable): Expression<*> = TestCasesTable.buildId
}
