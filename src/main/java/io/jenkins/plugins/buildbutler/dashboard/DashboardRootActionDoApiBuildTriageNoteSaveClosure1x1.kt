/*
 * Saves a triage note for one build as an upsert inside a caller-supplied Exposed transaction. A
 * select by build id decides between updating the existing row and inserting a new one. The result
 * type is Any because the update branch yields an affected-row count, while the insert branch
 * yields the insert statement.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.BuildTriageNotesTable
import java.time.LocalDateTime
import java.util.UUID
import kotlin.collections.firstOrNull
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update

// Updates the triage note of the build if one exists, otherwise inserts a new one.
internal class DashboardRootActionDoApiBuildTriageNoteSaveClosure1x1(
    private val buildId: String,
    private val notes: String,
    private val userId: String,
    private val now: LocalDateTime?,
) : (Transaction) -> Any {
    override fun invoke(transaction: Transaction): Any {
        val existingNote = BuildTriageNotesTable.selectAll()
            .where(DashboardRootActionDoApiBuildTriageNoteSaveExistingClosure1x1x1(buildId))
            .firstOrNull()
        return if (existingNote != null) {
            // Only notes, userId and updatedAt change here, so the createdAt from the first save
            // is kept; a null now throws before the update runs.
            BuildTriageNotesTable.update({ BuildTriageNotesTable.buildId eq buildId!! }) {
                it[BuildTriageNotesTable.notes] = this@DashboardRootActionDoApiBuildTriageNoteSaveClosure1x1.notes!!
                it[BuildTriageNotesTable.userId] = this@DashboardRootActionDoApiBuildTriageNoteSaveClosure1x1.userId
                it[updatedAt] = now!!
            }
        } else {
            BuildTriageNotesTable.insert {
                // A new row gets a random UUID string as id, and the same now for both createdAt
                // and updatedAt.
                it[id] = UUID.randomUUID().toString()
                it[BuildTriageNotesTable.buildId] = this@DashboardRootActionDoApiBuildTriageNoteSaveClosure1x1.buildId!!
                it[BuildTriageNotesTable.notes] = this@DashboardRootActionDoApiBuildTriageNoteSaveClosure1x1.notes!!
                it[BuildTriageNotesTable.userId] = this@DashboardRootActionDoApiBuildTriageNoteSaveClosure1x1.userId
                it[createdAt] = now!!
                it[updatedAt] = now
            }
        }
    }
}
