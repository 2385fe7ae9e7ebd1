/*
 * Saves the triage note of a build: if a row for that build id exists it is overwritten, otherwise
 * a new row is inserted, recording the author and timestamps either way.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.BuildTriageNotesTable
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update

internal class TriageRepositoryUpsertBuildTriageNoteClosure(
    private val targetBuildId: String,
    private val notesText: String,
    private val authorUserId: String
) : (Transaction) -> Unit {
    override fun invoke(tx: Transaction) {
        // The fetched row only decides between update and insert; its contents are not read.
        val existing = BuildTriageNotesTable.selectAll()
            .where { BuildTriageNotesTable.buildId eq targetBuildId }
            .firstOrNull()
        if (existing != null) {
            // The update matches on build id alone, so every row with that id changes, while id
            // and createdAt keep their first values.
            BuildTriageNotesTable.update({ BuildTriageNotesTable.buildId eq targetBuildId }) {
                it[notes] = notesText
                it[userId] = authorUserId
                it[updatedAt] = java.time.LocalDateTime.now()
            }
        } else {
            BuildTriageNotesTable.insert {
                // Each row gets a fresh random UUID, and createdAt and updatedAt come from
                // separate now() calls.
                it[id] = java.util.UUID.randomUUID().toString()
                it[buildId] = targetBuildId
                it[notes] = notesText
                it[userId] = authorUserId
                it[createdAt] = java.time.LocalDateTime.now()
                it[updatedAt] = java.time.LocalDateTime.now()
            }
        }
    }
}
