/*
 * Gives the builds id column as an expression and does not look at the table argument it receives.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import org.jetbrains.exposed.sql.Expression

internal object DashboardRootActionDoApiDataStatsDataClosure1x1x3 : Function1<BuildsTable, Expression<*>> {
    override fun invoke(param: BuildsTable): Expression<*> {
        return BuildsTable.id
    }
}
