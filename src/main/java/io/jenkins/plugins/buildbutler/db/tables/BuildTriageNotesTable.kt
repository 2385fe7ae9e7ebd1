package io.jenkins.plugins.buildbutler.db.tables

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

/**
 * Stores build-level triage notes.
 * One note per build.
 */
object BuildTriageNotesTable : Table("build_triage_notes") {
    val id = varchar("id", 36)
    /**
     * Foreign key, so the build row must exist first.
     */
    val buildId = varchar("build_id", 36).references(BuildsTable.id)
    val notes = text("notes")
    val userId = text("user_id") // Who wrote the note
    val organizationId = text("organization_id").default("")
    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)
    val updatedAt = datetime("updated_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)

    init {
        // A second insert for the same build violates this index, so a changed note has to update
        // the existing row.
        uniqueIndex(buildId) // One note per build
    }
}
