package io.jenkins.plugins.buildbutler.db.tables


import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

object QueueSnapshotsTable : Table("queue_snapshots") {
    val id = varchar("id", 36)
    val jenkinsInstanceId = text("jenkins_instance_id")
    val queueDepth = integer("queue_depth")
    val organizationId = text("organization_id").nullable()
    val isSeed = bool("is_seed").default(false)
    val capturedAt = datetime("captured_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)

    init {
        // Supports time-range scans of snapshots; the other index supports filtering by instance.
        index(false, capturedAt)
        index(false, jenkinsInstanceId)
    }
}
