package io.jenkins.plugins.buildbutler.db.tables


import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

object SlackNotificationLogsTable : Table("slack_notification_logs") {
    val id = varchar("id", 36)
    val eventType = text("event_type")
    /**
     * buildId and agentId are plain nullable text with no foreign keys, so any value or none is
     * accepted.
     */
    val buildId = text("build_id").nullable()
    val agentId = text("agent_id").nullable()
    val jobName = text("job_name").nullable()
    val status = varchar("status", 50)
    val errorMessage = text("error_message").nullable()
    val organizationId = text("organization_id").default("")
    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)

    init {
        index(false, status)
        index(false, createdAt)
    }
}
