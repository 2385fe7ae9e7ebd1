/*
 * Returns the id column of QueueSnapshotsTable as a generic Exposed expression, taken from the
 * object itself and ignoring the passed table.
 */
package io.jenkins.plugins.buildbutler.dashboard

internal object DashboardRootActionDoApiQueueTopLabelsDataClosure1x1x2 : (io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable) -> org.jetbrains.exposed.sql.Expression<*> {
    override fun invoke(table: io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable): org.jetbrains.exposed.sql.Expression<*> =
        io.jenkins.plugins.buildbutler.db.tables
            .QueueSnapshotsTable.id
}
