package io.jenkins.plugins.buildbutler.db.tables


import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.Table.PrimaryKey
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

object QueueItemsTable : Table("queue_items") {
    val id = varchar("id", 36)
    /**
     * Foreign key, so the snapshot row must be inserted before its items.
     */
    val snapshotId = varchar("snapshot_id", 36).references(QueueSnapshotsTable.id)
    val jobName = text("job_name")
    /**
     * As an integer, this holds at most 2,147,483,647 ms, about 24.8 days of waiting.
     */
    val waitDurationMs = integer("wait_duration_ms")
    val assignedLabel = text("assigned_label").nullable()
    val causeOfBlockage = text("cause_of_blockage").nullable()
    val isStuck = bool("is_stuck").default(false)
    val organizationId = text("organization_id").nullable()
    val isSeed = bool("is_seed").default(false)
    val capturedAt = datetime("captured_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)

    init {
        index(false, snapshotId)
        index(false, jobName)
        index(false, assignedLabel)
    }
}
