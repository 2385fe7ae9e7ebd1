/*
 * Returns the test cases' buildId column as an expression, ignoring the table argument, so it can
 * be used as a column selector.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import org.jetbrains.exposed.sql.Expression

internal object DashboardRootActionDoApiDataStatsDataClosure1x1x5 : Function1<TestCasesTable, Expression<*>> {
    override fun invoke(param: TestCasesTable): Expression<*> {
        return TestCasesTable.buildId
    }
}
