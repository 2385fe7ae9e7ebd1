/*
 * Fetches the dashboard row whose id equals sourceId inside the given transaction. It returns the
 * first match, or null when none exists, so callers can detect a missing source.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.DashboardsTable
import kotlin.collections.firstOrNull
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.selectAll

internal class DashboardRootActionDoApiDashboardCloneSourceClosure1x1(private val sourceId: String) :
    (Transaction) -> ResultRow? {
    override fun invoke(transaction: Transaction): ResultRow? =
        DashboardsTable.selectAll().where { DashboardsTable.id eq sourceId }.firstOrNull()
}
