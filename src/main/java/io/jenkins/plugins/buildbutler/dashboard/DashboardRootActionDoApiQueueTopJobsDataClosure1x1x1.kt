/*
 * Returns the snapshotId column of the queue items table it is given, typed as a generic Exposed
 * expression.
 */
package io.jenkins.plugins.buildbutler.dashboard

internal object DashboardRootActionDoApiQueueTopJobsDataClosure1x1x1 : (io.jenkins.plugins.buildbutler.db.tables.QueueItemsTable) -> org.jetbrains.exposed.sql.Expression<*> {
    override fun invoke(table: io.jenkins.plugins.buildbutler.db.tables.QueueItemsTable): org.jetbrains.exposed.sql.Expression<*> =
        table.snapshotId
}
