/*
 * Returns the id column of BuildsTable as a generic Exposed expression, taken from the BuildsTable
 * object itself rather than from the argument.
 */
package io.jenkins.plugins.buildbutler.dashboard

internal object DashboardRootActionDoApiPipelineDurationsDataRowsClosure1x1x2 : (io.jenkins.plugins.buildbutler.db.tables.BuildsTable) -> org.jetbrains.exposed.sql.Expression<*> {
    override fun invoke(table: io.jenkins.plugins.buildbutler.db.tables.BuildsTable): org.jetbrains.exposed.sql.Expression<*> =
        io.jenkins.plugins.buildbutler.db.tables
            .BuildsTable.id
}
