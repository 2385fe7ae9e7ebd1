package io.jenkins.plugins.buildbutler.db.tables


import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

object SecurityReportsTable : Table("security_reports") {
    val id = varchar("id", 36)
    /**
     * Nullable foreign key: a report may have no build, but a non-null buildId must exist in
     * builds.
     */
    val buildId = varchar("build_id", 36).references(BuildsTable.id).nullable()
    val jobName = text("job_name")
    val buildNumber = integer("build_number")
    val tool = text("tool")
    /**
     * Either reportContent or objectKey may be null.
     */
    val reportContent = text("report_content").nullable()
    val objectKey = text("object_key").nullable()
    val originalSizeBytes = integer("original_size_bytes")
    val storedSizeBytes = integer("stored_size_bytes")
    val truncated = bool("truncated").default(false)
    val organizationId = text("organization_id").nullable()
    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)

    init {
        index(false, buildId)
        index(false, jobName)
        index(false, tool)
    }
}
