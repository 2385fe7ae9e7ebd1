/*
 * Ignores the table argument and always yields PipelineStagesTable's buildId column, typed as a
 * generic Expression.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable
import org.jetbrains.exposed.sql.Expression

internal object DashboardRootActionDoApiPipelineDurationsDataRowsClosure1x1x1 : (PipelineStagesTable) -> Expression<*> {
    override fun invoke(table: PipelineStagesTable): Expression<*> = PipelineStagesTable.buildId
}
