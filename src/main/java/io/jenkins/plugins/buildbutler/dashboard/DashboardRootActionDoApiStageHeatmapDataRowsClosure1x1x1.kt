/*
 * Returns the buildId column of PipelineStagesTable as a generic Exposed expression, taken from
 * the object itself and ignoring the passed table.
 */
package io.jenkins.plugins.buildbutler.dashboard

internal object DashboardRootActionDoApiStageHeatmapDataRowsClosure1x1x1 : (io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable) -> org.jetbrains.exposed.sql.Expression<*> {
    override fun invoke(table: io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable): org.jetbrains.exposed.sql.Expression<*> =
        io.jenkins.plugins.buildbutler.db.tables
            .PipelineStagesTable.buildId
}
