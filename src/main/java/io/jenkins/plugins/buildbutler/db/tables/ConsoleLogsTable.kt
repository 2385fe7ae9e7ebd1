package io.jenkins.plugins.buildbutler.db.tables

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

/**
 * Database table definition for Jenkins console logs.
 *
 * This table stores console output from Jenkins builds. Logs are linked to builds
 * via a foreign key relationship.
 *
 * Features:
 * - Unique constraint on buildId (one log per build)
 * - Size tracking for storage management
 * - Truncation flag for large logs
 * - Organization-scoped for multi-tenancy
 */
object ConsoleLogsTable : Table("console_logs") {
    val id = varchar("id", 36)
    val buildId = varchar("build_id", 36).references(BuildsTable.id)
    val jobName = text("job_name")
    val buildNumber = integer("build_number")
    val logContent = text("log_content")
    /**
     * Plain integers, so sizes above 2,147,483,647 bytes (about 2 GiB) cannot be stored.
     */
    val originalSizeBytes = integer("original_size_bytes")
    val storedSizeBytes = integer("stored_size_bytes")
    val truncated = bool("truncated").default(false)
    val organizationId = text("organization_id").default("")
    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)

    init {
        // One log per build: a second insert for the same buildId fails.
        uniqueIndex(buildId)
        index(false, jobName)
    }
}
