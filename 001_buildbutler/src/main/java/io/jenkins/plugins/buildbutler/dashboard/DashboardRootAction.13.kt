package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.EmailLogTable
import io.jenkins.plugins.buildbutler.db.tables.EmailRulesTable
import io.jenkins.plugins.buildbutler.notifications.EmailNotifier
import io.jenkins.plugins.buildbutler.notifications.TestEmailTemplate
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST
import java.lang.reflect.Type
import java.util.logging.Level
import java.util.logging.Logger

/**
 * BuildButler dashboard root action.
 */
class DashboardRootAction : RootAction {

    // ── API endpoints ────────────────────────────────────────────

    @Suppress("UNUSED_PARAMETER")
    @POST
    fun doApiEmailRuleDelete(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("notifications.email_rule_deleted")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()
            val body = JSONObject.fromObject(req.reader.readText())
            val id = body.getString("id")
            val rowsDeleted = DatabaseManager.transaction {
                EmailRulesTable.deleteWhere { EmailRulesTable.id eq id } as Int
            }
            val result: Map<String, Any?> = if (rowsDeleted == 0) {
                errorMap(404, "Email rule not found")
            } else {
                mapOf("success" to true)
            }
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(result.filterKeys { it != "_statusCode" }))
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = 500
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
        }
    }

    @Suppress("UNUSED_PARAMETER")
    @POST
    fun doApiEmailRuleTest(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("notifications.email_rule_tested")
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            ensureDb()

            val body = JSONObject.fromObject(req.reader.readText())
            val id = body.getString("id")

            val rule = DatabaseManager.transaction {
                EmailRulesTable.select { EmailRulesTable.id eq id }.singleOrNull()
            }

            val result: Map<String, Any?> = run result@{
                if (rule == null) {
                    return@result errorMap(404, "Email rule not found")
                }

                val recipientsJson = rule[EmailRulesTable.recipients] as String
                // Stored as a JSON array; older rows may hold a comma-separated list
                val recipientList: List<String> = try {
                    val type: Type = object : TypeToken<List<String>>() {}.type
                    Gson().fromJson<List<String>>(recipientsJson, type)
                        .filter { it.isNotBlank() }
                } catch (_: Exception) {
                    recipientsJson.split(",").map { it.trim() }.filter { it.isNotBlank() }
                }

                if (recipientList.isEmpty()) {
                    return@result errorMap(400, "No recipients configured for this rule")
                }

                val config = config()
                val smtpHost = config.smtpHost
                if (smtpHost.isBlank()) {
                    return@result errorMap(400, "SMTP is not configured")
                }

                val fromAddress = (rule[EmailRulesTable.fromAddress] as String).ifBlank { config.emailFromAddress }
                val template = TestEmailTemplate
                val subject = template.generateSubject()
                val htmlBody = template.generateHtml()

                val emailNotifier = EmailNotifier()
                val sent = try {
                    emailNotifier.sendEmail(
                        smtpHost,
                        config.smtpPort,
                        config.smtpTls,
                        config.smtpUsername,
                        config.getSmtpPasswordValue(),
                        fromAddress,
                        recipientList,
                        "[TEST] $subject",
                        htmlBody,
                    )
                } catch (e: Exception) {
                    LOGGER.log(Level.WARNING, "Test email failed", e)
                    return@result errorMap(400, "Email send failed: " + (e.message?.take(200) ?: "Unknown error"))
                }

                DatabaseManager.transaction {
                    EmailLogTable.insert {
                        it[ruleId] = id
                        it[EmailLogTable.recipients] = recipientsJson
                        it[EmailLogTable.subject] = subject
                        it[status] = if (sent) "sent" else "failed"
                        it[isFirst] = false
                        it[isFixed] = false
                        it[EmailLogTable.body] = "Test email sent"
                        it[createdAt] = java.time.Instant.now().toString()
                    }
                }

                if (!sent) {
                    errorMap(500, "Failed to send test email — check SMTP configuration")
                } else {
                    mapOf("success" to true, "data" to mapOf("message" to "Test email sent to ${recipientList.size} recipient(s)"))
                }
            }
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(result.filterKeys { it != "_statusCode" }))
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = 500
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
        }
    }

    fun doApiEmailLogs(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("notifications.email_logs_viewed")
            val page = req.getParameter("page")?.toIntOrNull() ?: 1
            val pageSize = (req.getParameter("pageSize")?.toIntOrNull() ?: 20).coerceIn(1, 200)
            val ruleId = req.getParameter("ruleId")
            val status = req.getParameter("status")

            val (logs, total) = DatabaseManager.transaction {
                val conditions = mutableListOf<Op<Boolean>>()
                ruleId?.let { conditions.add(EmailLogTable.ruleId eq it) }
                status?.let { conditions.add(EmailLogTable.status eq it) }
                val whereClause = if (conditions.isEmpty()) null else conditions.reduce { a, b -> a and b }

                val query = if (whereClause != null) {
                    EmailLogTable.select(whereClause).orderBy(EmailLogTable.createdAt, SortOrder.DESC)
                } else {
                    EmailLogTable.selectAll().orderBy(EmailLogTable.createdAt, SortOrder.DESC)
                }

                val total = query.count()
                val logs = query.limit(pageSize).offset(((page - 1) * pageSize).toLong()).map { row ->
                    mutableMapOf(
                        "id" to row[EmailLogTable.id],
                        "rule_id" to row[EmailLogTable.ruleId],
                        "recipients" to row[EmailLogTable.recipients],
                        "subject" to row[EmailLogTable.subject],
                        "status" to row[EmailLogTable.status],
                        "is_first" to row[EmailLogTable.isFirst],
                        "is_fixed" to row[EmailLogTable.isFixed],
                        "build_id" to row[EmailLogTable.buildId],
                        "build_url" to row[EmailLogTable.buildUrl],
                        "body" to row[EmailLogTable.body],
                        "thread_id" to row[EmailLogTable.threadId],
                        "error_message" to row[EmailLogTable.errorMessage],
                        "created_at" to row[EmailLogTable.createdAt]
                    )
                }
                logs to total
            }

            val result: Map<String, Any?> = mapOf(
                "success" to true,
                "data" to logs,
                "pagination" to mapOf(
                    "page" to page,
                    "pageSize" to pageSize,
                    "total" to total,
                    "totalPages" to (total + pageSize - 1) / pageSize
                )
            )
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            rsp.writer.write(GSON.toJson(result.filterKeys { it != "_statusCode" }))
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = 500
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
        }
    }

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = com.google.gson.Gson()
    }
}
