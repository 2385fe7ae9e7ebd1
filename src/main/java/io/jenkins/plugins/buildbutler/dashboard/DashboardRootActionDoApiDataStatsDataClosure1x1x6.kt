/*
 * Supplies BuildsTable.id as the column expression for a join callback, ignoring the table
 * instance it is handed.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import org.jetbrains.exposed.sql.Expression

internal object DashboardRootActionDoApiDataStatsDataClosure1x1x6 : (BuildsTable) -> Expression<*> {
    override fun invoke(innerJoin: BuildsTable): Expression<*> {
        return BuildsTable.id
    }
}
