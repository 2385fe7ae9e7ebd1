/*
 * Inserts a copy of an existing dashboard row under a new id. Description and panels carry over
 * unchanged, and both timestamps get the one supplied now.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.DashboardsTable
import java.time.LocalDateTime
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.statements.InsertStatement

internal class DashboardRootActionDoApiDashboardCloneClosure1x1(
    private val newId: String,
    private val source: ResultRow,
    private val now: LocalDateTime?,
) :
    (Transaction) -> InsertStatement<Number> {
    override fun invoke(transaction: Transaction): InsertStatement<Number> =
        DashboardsTable.insert { row ->
            row[id] = newId
            // The name is prefixed, so a source named Nightly becomes "[CLONE] Nightly", and
            // cloning a clone stacks the prefix.
            row[name] = "[CLONE] ${this@DashboardRootActionDoApiDashboardCloneClosure1x1.source[DashboardsTable.name]}"
            row[description] = this@DashboardRootActionDoApiDashboardCloneClosure1x1.source[DashboardsTable.description]
            row[panels] = this@DashboardRootActionDoApiDashboardCloneClosure1x1.source[DashboardsTable.panels]
            // A null now throws here, so no row is written.
            row[createdAt] = now!!
            row[updatedAt] = now
        }
}
