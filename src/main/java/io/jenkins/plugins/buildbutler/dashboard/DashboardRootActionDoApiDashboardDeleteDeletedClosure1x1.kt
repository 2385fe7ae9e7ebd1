/*
 * Deletes the dashboard rows whose id equals the captured dashboardId and returns how many rows
 * were removed, as a Transaction function.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.DashboardsTable
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.deleteWhere

/** Deletes a dashboard row. Returns the number of deleted rows. */
internal class DashboardRootActionDoApiDashboardDeleteDeletedClosure1x1(
    private val dashboardId: String
) : Function1<Transaction, Int> {
    override fun invoke(transaction: Transaction): Int {
        // The result is 0 when no row has that id, so callers can tell "not found" from a
        // successful delete.
        return DashboardsTable.deleteWhere { DashboardsTable.id eq dashboardId }
    }
}
