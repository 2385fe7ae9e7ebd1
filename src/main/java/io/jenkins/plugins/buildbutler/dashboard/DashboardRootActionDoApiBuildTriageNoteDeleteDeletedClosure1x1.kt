/*
 * Deletes the triage note rows for one build id and returns how many rows were removed.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.BuildTriageNotesTable
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.deleteWhere

/**
 * Deletes the triage note for a build.
 */
internal class DashboardRootActionDoApiBuildTriageNoteDeleteDeletedClosure1x1(private val buildId: String?) : (Transaction) -> Int {
    /**
     * buildId must be non-null here; a null throws NullPointerException before any delete runs.
     */
    override fun invoke(transaction: Transaction): Int = BuildTriageNotesTable.deleteWhere { BuildTriageNotesTable.buildId eq this@DashboardRootActionDoApiBuildTriageNoteDeleteDeletedClosure1x1.buildId!! }
}
