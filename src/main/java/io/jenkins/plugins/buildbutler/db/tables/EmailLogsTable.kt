/*
 * Defines the Exposed table for email send logs, one row per message, keyed by a 36-character
 * string id and linked to a row of EmailRulesTable.
 */
package io.jenkins.plugins.buildbutler.db.tables

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

object EmailLogsTable : Table("email_logs") {
    val id = varchar("id", 36)
    /**
     * Foreign key, so an insert needs an existing rule id.
     */
    val emailRuleId = varchar("email_rule_id", 36).references(EmailRulesTable.id)
    val buildId = text("build_id").nullable()
    val jobName = text("job_name")
    val buildNumber = integer("build_number")
    val recipients = text("recipients")
    val subject = text("subject")
    val status = varchar("status", 50)
    val resendEmailId = text("resend_email_id").nullable()
    val errorMessage = text("error_message").nullable()
    val organizationId = text("organization_id").default("")
    /**
     * Filled with the database's current time when an insert omits it.
     */
    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)

    /**
     * Non-unique indexes, so repeated values are allowed.
     */
    init {
        index(false, emailRuleId)
        index(false, status)
        index(false, createdAt)
    }
}
