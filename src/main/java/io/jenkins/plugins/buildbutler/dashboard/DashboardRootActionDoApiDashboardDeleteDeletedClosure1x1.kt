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
        val colHandle = DashboardsTable.id
        val valHandle = dashboardId
        val whereExpr = colHandle.eq(valHandle)
        return DashboardsTable.deleteWhere { whereExpr }
    }
}
