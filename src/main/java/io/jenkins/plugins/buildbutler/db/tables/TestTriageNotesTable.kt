package io.jenkins.plugins.buildbutler.db.tables


import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

/**
 * Per-test triage notes, one per organization, build, class and test.
 */
object TestTriageNotesTable : Table("test_triage_notes") {
    val id = varchar("id", 36)
    val className = text("class_name")
    val testName = text("test_name")
    val notes = text("notes")
    val userId = text("user_id")
    /**
     * Plain text with no foreign key, unlike build_triage_notes.build_id.
     */
    val buildId = text("build_id")
    val organizationId = text("organization_id").default("")
    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)
    val updatedAt = datetime("updated_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)

    init {
        // One note per organization, build, class and test; a duplicate insert fails.
        uniqueIndex(organizationId, buildId, className, testName)
    }
}
