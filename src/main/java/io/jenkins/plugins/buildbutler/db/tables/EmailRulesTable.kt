package io.jenkins.plugins.buildbutler.db.tables


import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.Table.PrimaryKey
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

/**
 * Per-org recipient + layout rules.
 *
 * A "rule" maps a job pattern to: who gets the email, what sections to
 * include in the body, which From: address to use, and the subject template.
 */
object EmailRulesTable : Table("email_rules") {

    /**
     * Stable UUID primary key.
     */
    val id = varchar("id", 36)

    val name = text("name")

    val jobPattern = text("job_pattern")

    val recipients = text("recipients")

    /** From: header. */
    val fromAddress = text("from_address")

    val subjectTemplate = text("subject_template")

    /**
     * Section names included in this rule's email body.
     */
    val bodySections = text("body_sections")

    /**
     * Number of console log lines to include in the email; defaults to 0.
     */
    val consoleLogLines = integer("console_log_lines").default(0)

    /**
     * New rules are active unless isActive is set otherwise.
     */
    val isActive = bool("is_active").default(true)

    val organizationId = text("organization_id").default("")

    val createdByUserId = text("created_by_user_id").nullable()

    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)

    /**
     * The default applies only at insert; an update has to set updatedAt itself.
     */
    val updatedAt = datetime("updated_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)
}
