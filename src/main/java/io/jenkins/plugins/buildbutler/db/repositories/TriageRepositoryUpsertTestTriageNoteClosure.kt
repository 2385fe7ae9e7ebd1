/*
 * Writes one test's triage note for a build: it looks for an existing row and then either updates
 * that row in place or inserts a new one. The class is itself a function of a Transaction, and
 * invoke never reads its argument. The table statements run in whatever Exposed transaction is
 * current when invoke is called. The five constructor values are fixed at creation, and the write
 * follows one of two paths.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.TestTriageNotesTable
import java.time.LocalDateTime
import java.util.UUID
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update

/**
 * Updates the triage note of one test in a build, or inserts a new note if none exists yet.
 */
internal class TriageRepositoryUpsertTestTriageNoteClosure(
    private val buildId: String,
    private val className: String,
    private val testName: String,
    private val notes: String,
    private val userId: String,
) : (Transaction) -> Unit {
    override fun invoke(transaction: Transaction) {
        // Only whether a row comes back matters here, because none of its columns are read.
        val existingNote =
            TestTriageNotesTable
                .selectAll()
                .where(
                    TriageRepositoryUpsertTestTriageNoteExistingClosure1x1(
                        buildId,
                        className,
                        testName,
                    ),
                ).firstOrNull()

        if (existingNote != null) {
            // Every row whose build id, class name and test name all equal the given values is
            // rewritten, while id and createdAt stay unchanged.
            TestTriageNotesTable.update({
                (TestTriageNotesTable.buildId eq buildId) and
                    (TestTriageNotesTable.className eq className) and
                    (TestTriageNotesTable.testName eq testName)
            }) {
                // Inside the table receiver, unqualified names resolve to columns
                it[TestTriageNotesTable.notes] = this@TriageRepositoryUpsertTestTriageNoteClosure.notes
                it[TestTriageNotesTable.userId] = this@TriageRepositoryUpsertTestTriageNoteClosure.userId
                // LocalDateTime.now() gives local wall-clock time with no zone.
                it[updatedAt] = LocalDateTime.now()
            }
        } else {
            TestTriageNotesTable.insert {
                // The primary key is a random UUID string made here rather than by the database.
                it[id] = UUID.randomUUID().toString()
                // The labelled this is needed so each value comes from the constructor property
                // and not the table column of the same name.
                it[TestTriageNotesTable.buildId] = this@TriageRepositoryUpsertTestTriageNoteClosure.buildId
                it[TestTriageNotesTable.className] = this@TriageRepositoryUpsertTestTriageNoteClosure.className
                it[TestTriageNotesTable.testName] = this@TriageRepositoryUpsertTestTriageNoteClosure.testName
                it[TestTriageNotesTable.notes] = this@TriageRepositoryUpsertTestTriageNoteClosure.notes
                it[TestTriageNotesTable.userId] = this@TriageRepositoryUpsertTestTriageNoteClosure.userId
                // The two separate now() calls can give slightly different createdAt and updatedAt
                // values.
                it[createdAt] = LocalDateTime.now()
                it[updatedAt] = LocalDateTime.now()
            }
        }
    }
}
