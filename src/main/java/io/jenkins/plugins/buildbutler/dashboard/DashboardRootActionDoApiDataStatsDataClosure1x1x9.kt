/*
 * Supplies PipelineStagesTable.buildId as the join column expression, ignoring the table instance
 * passed in, so stages link by their build id.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable
import org.jetbrains.exposed.sql.Expression

internal object DashboardRootActionDoApiDataStatsDataClosure1x1x9 : (PipelineStagesTable) -> Expression<*> {
    override fun invoke(innerJoin: PipelineStagesTable): Expression<*> {
        return PipelineStagesTable.buildId
    }
}
