/*
 * Yields the test suites' buildId column as an expression, whatever table instance is passed in,
 * for use as a column selector.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.TestSuitesTable
import org.jetbrains.exposed.sql.Expression

internal object DashboardRootActionDoApiDataStatsDataClosure1x1x2 : Function1<TestSuitesTable, Expression<*>> {
    override fun invoke(param: TestSuitesTable): Expression<*> {
        return TestSuitesTable.buildId
    }
}
