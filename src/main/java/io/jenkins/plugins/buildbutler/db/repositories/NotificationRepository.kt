package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.EmailLogsTable
import io.jenkins.plugins.buildbutler.db.tables.EmailRulesTable
import io.jenkins.plugins.buildbutler.db.tables.SlackNotificationLogsTable
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greaterEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.less
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update

/**
 * Repository for email rules, email logs, and Slack notification logs.
 *
 * All methods wrap their operations in Exposed transactions.
 */
object NotificationRepository {

    // ---------------------------------------------------------------------------
    // Email Rules
    // ---------------------------------------------------------------------------

    /**
     * Insert an email rule.
     *
     * @param id               Rule id
     * @param name             Human-readable rule name
     * @param jobPattern       Pattern for matching jobs
     * @param recipients       Recipient email addresses
     * @param fromAddress      Sender address
     * @param subjectTemplate  Template for the email subject line
     * @param bodySections     Section identifiers to include
     * @param consoleLogLines  Number of console log lines to include in the email body
     * @param isActive         Whether this rule is currently active
     * @return The rule id
     */
    fun insertEmailRule(
        id: String,
        name: String,
        jobPattern: String,
        recipients: String,
        fromAddress: String,
        subjectTemplate: String,
        bodySections: String,
        consoleLogLines: Int,
        isActive: Boolean,
    ): String = DatabaseManager.transaction {
        // createdAt and updatedAt come from separate now() calls, so they can differ slightly.
        EmailRulesTable.insert {
            it[EmailRulesTable.id] = id
            it[EmailRulesTable.name] = name
            it[EmailRulesTable.jobPattern] = jobPattern
            it[EmailRulesTable.recipients] = recipients
            it[EmailRulesTable.fromAddress] = fromAddress
            it[EmailRulesTable.subjectTemplate] = subjectTemplate
            it[EmailRulesTable.bodySections] = bodySections
            it[EmailRulesTable.consoleLogLines] = consoleLogLines
            it[EmailRulesTable.isActive] = isActive
            it[createdAt] = LocalDateTime.now()
            it[updatedAt] = LocalDateTime.now()
        }
        // The caller-supplied id is returned. Unlike the log inserts, nothing is generated here.
        id
    }

    /**
     * Return all email rules, ordered by creation date (newest first).
     */
    fun getEmailRules(): List<Map<String, Any?>> = DatabaseManager.transaction {
        EmailRulesTable.selectAll()
            .orderBy(EmailRulesTable.createdAt, SortOrder.DESC)
            .map { it.toEmailRuleMap() }
    }

    /**
     * Find a single email rule by ID.
     *
     * @param id Rule id
     * @return Rule map if found, null otherwise
     */
    fun getEmailRuleById(id: String): Map<String, Any?>? = DatabaseManager.transaction {
        EmailRulesTable.selectAll()
            .where { EmailRulesTable.id eq id }
            .firstOrNull()
            ?.toEmailRuleMap()
    }

    /**
     * Update an existing email rule by ID.
     *
     * @param id     Rule id to update
     * @param fields Map of field name to new value
     */
    fun updateEmailRule(id: String, fields: Map<String, Any?>): Unit = DatabaseManager.transaction {
        // Keys outside the listed names are ignored. A null or wrongly typed value for a known key
        // fails its cast and throws.
        EmailRulesTable.update({ EmailRulesTable.id eq id }) {
            fields.forEach { (key, value) ->
                when (key) {
                    "name" -> it[name] = value as String
                    "jobPattern" -> it[jobPattern] = value as String
                    "recipients" -> it[recipients] = value as String
                    "fromAddress" -> it[fromAddress] = value as String
                    "subjectTemplate" -> it[subjectTemplate] = value as String
                    "bodySections" -> it[bodySections] = value as String
                    "consoleLogLines" -> it[consoleLogLines] = value as Int
                    "isActive" -> it[isActive] = value as Boolean
                }
            }
            // updatedAt is bumped even when no key in fields matched. If no rule has this id,
            // nothing changes.
            it[updatedAt] = LocalDateTime.now()
        }
    }

    /**
     * Delete an email rule by ID.
     *
     * @param id Rule id to delete
     */
    fun deleteEmailRule(id: String): Unit = DatabaseManager.transaction {
        // Deleting an unknown id removes nothing and does not throw.
        EmailRulesTable.deleteWhere { EmailRulesTable.id eq id }
    }

    // ---------------------------------------------------------------------------
    // Email Logs
    // ---------------------------------------------------------------------------

    /**
     * Insert an email send log entry.
     *
     * @param ruleId        Rule that triggered the email
     * @param buildId       Build ID that triggered the email
     * @param jobName       Job name
     * @param buildNumber   Build number
     * @param recipients    Recipient addresses
     * @param subject       Email subject line
     * @param status        Delivery status
     * @param errorMessage  Optional error message
     * @return Generated log id
     */
    fun insertEmailLog(
        ruleId: String,
        buildId: String?,
        jobName: String,
        buildNumber: Int,
        recipients: String,
        subject: String,
        status: String,
        errorMessage: String? = null,
    ): String = DatabaseManager.transaction {
        // The log id is generated here and returned to the caller.
        val logId = UUID.randomUUID().toString()
        EmailLogsTable.insert {
            it[id] = logId
            it[EmailLogsTable.emailRuleId] = ruleId
            it[EmailLogsTable.buildId] = buildId
            it[EmailLogsTable.jobName] = jobName
            it[EmailLogsTable.buildNumber] = buildNumber
            it[EmailLogsTable.recipients] = recipients
            it[EmailLogsTable.subject] = subject
            it[EmailLogsTable.status] = status
            it[EmailLogsTable.errorMessage] = errorMessage
            it[EmailLogsTable.createdAt] = LocalDateTime.now()
        }
        logId
    }

    /**
     * Return email logs with optional filters, ordered newest first.
     *
     * @param status Filter by status
     * @param ruleId Filter by rule ID
     * @param from   Start date filter (inclusive)
     * @param to     End date filter (inclusive)
     */
    fun getEmailLogs(
        status: String? = null,
        ruleId: String? = null,
        from: String? = null,
        to: String? = null,
    ): List<Map<String, Any?>> = DatabaseManager.transaction {
        val conditions = mutableListOf<Op<Boolean>>()
        status?.let { conditions.add(EmailLogsTable.status eq it) }
        ruleId?.let { conditions.add(EmailLogsTable.emailRuleId eq it) }
        from?.let {
            // from must be a plain yyyy-MM-dd date. Anything else makes LocalDate.parse throw,
            // unlike getBuilds, which also accepts timestamps.
            val fromDate = LocalDate.parse(it).atStartOfDay()
            conditions.add(EmailLogsTable.createdAt greaterEq fromDate)
        }
        to?.let {
            // The end date is made inclusive by filtering below the start of the following day,
            // which keeps entries up to the last instant of that day.
            val toDate = LocalDate.parse(it).plusDays(1).atStartOfDay()
            conditions.add(EmailLogsTable.createdAt less toDate)
        }

        // With no filters, every log entry is returned.
        val whereClause: Op<Boolean> =
            if (conditions.isEmpty()) Op.TRUE else conditions.reduce { acc, op -> acc and op }

        EmailLogsTable.selectAll()
            .where { whereClause }
            .orderBy(EmailLogsTable.createdAt, SortOrder.DESC)
            .map { it.toEmailLogMap() }
    }

    // ---------------------------------------------------------------------------
    // Slack Logs
    // ---------------------------------------------------------------------------

    /**
     * Insert a Slack notification log entry.
     *
     * @param eventType    Type of event
     * @param buildId      Related build ID, if applicable
     * @param agentId      Related agent ID, if applicable
     * @param jobName      Related job name, if applicable
     * @param status       Delivery status
     * @param errorMessage Optional error message
     * @return Generated log id
     */
    fun insertSlackLog(
        eventType: String,
        buildId: String? = null,
        agentId: String? = null,
        jobName: String? = null,
        status: String,
        errorMessage: String? = null,
    ): String = DatabaseManager.transaction {
        val logId = UUID.randomUUID().toString()
        SlackNotificationLogsTable.insert {
            it[id] = logId
            it[SlackNotificationLogsTable.eventType] = eventType
            it[SlackNotificationLogsTable.buildId] = buildId
            it[SlackNotificationLogsTable.agentId] = agentId
            it[SlackNotificationLogsTable.jobName] = jobName
            it[SlackNotificationLogsTable.status] = status
            it[SlackNotificationLogsTable.errorMessage] = errorMessage
            it[SlackNotificationLogsTable.createdAt] = LocalDateTime.now()
        }
        logId
    }

    /**
     * Return Slack notification logs with optional filters, ordered newest first.
     *
     * @param eventType Filter by event type
     * @param from      Start date filter (inclusive)
     * @param to        End date filter (inclusive)
     */
    fun getSlackLogs(
        eventType: String? = null,
        from: String? = null,
        to: String? = null,
    ): List<Map<String, Any?>> = DatabaseManager.transaction {
        val conditions = mutableListOf<Op<Boolean>>()
        // These date filters work like getEmailLogs: from includes the start of its day, to
        // includes its whole day, and both must be yyyy-MM-dd.
        eventType?.let { conditions.add(SlackNotificationLogsTable.eventType eq it) }
        from?.let { conditions.add(SlackNotificationLogsTable.createdAt greaterEq LocalDate.parse(it).atStartOfDay()) }
        to?.let { conditions.add(SlackNotificationLogsTable.createdAt less LocalDate.parse(it).plusDays(1).atStartOfDay()) }

        val whereClause: Op<Boolean> =
            if (conditions.isEmpty()) Op.TRUE else conditions.reduce { acc, op -> acc and op }

        SlackNotificationLogsTable.selectAll()
            .where { whereClause }
            .orderBy(SlackNotificationLogsTable.createdAt, SortOrder.DESC)
            .map { it.toSlackLogMap() }
    }

    // ---------------------------------------------------------------------------
    // Row mappings
    // ---------------------------------------------------------------------------

    /** Convert an EmailRulesTable row to a plain Map. */
    internal fun ResultRow.toEmailRuleMap(): Map<String, Any?> = mapOf(
        "id" to this[EmailRulesTable.id],
        "name" to this[EmailRulesTable.name],
        "jobPattern" to this[EmailRulesTable.jobPattern],
        "recipients" to this[EmailRulesTable.recipients],
        "fromAddress" to this[EmailRulesTable.fromAddress],
        "subjectTemplate" to this[EmailRulesTable.subjectTemplate],
        "bodySections" to this[EmailRulesTable.bodySections],
        "consoleLogLines" to this[EmailRulesTable.consoleLogLines],
        "isActive" to this[EmailRulesTable.isActive],
        "createdAt" to this[EmailRulesTable.createdAt].toString(),
        "updatedAt" to this[EmailRulesTable.updatedAt].toString(),
    )

    /** Convert an EmailLogsTable row to a plain Map. */
    internal fun ResultRow.toEmailLogMap(): Map<String, Any?> = mapOf(
        "id" to this[EmailLogsTable.id],
        "emailRuleId" to this[EmailLogsTable.emailRuleId],
        "buildId" to this[EmailLogsTable.buildId],
        "jobName" to this[EmailLogsTable.jobName],
        "buildNumber" to this[EmailLogsTable.buildNumber],
        "recipients" to this[EmailLogsTable.recipients],
        "subject" to this[EmailLogsTable.subject],
        "status" to this[EmailLogsTable.status],
        "resendEmailId" to this[EmailLogsTable.resendEmailId],
        "errorMessage" to this[EmailLogsTable.errorMessage],
        "createdAt" to this[EmailLogsTable.createdAt].toString(),
    )

    /** Convert a SlackNotificationLogsTable row to a plain Map. */
    internal fun ResultRow.toSlackLogMap(): Map<String, Any?> = mapOf(
        "id" to this[SlackNotificationLogsTable.id],
        "eventType" to this[SlackNotificationLogsTable.eventType],
        "buildId" to this[SlackNotificationLogsTable.buildId],
        "agentId" to this[SlackNotificationLogsTable.agentId],
        "jobName" to this[SlackNotificationLogsTable.jobName],
        "status" to this[SlackNotificationLogsTable.status],
        "errorMessage" to this[SlackNotificationLogsTable.errorMessage],
        "createdAt" to this[SlackNotificationLogsTable.createdAt].toString(),
    )
}
