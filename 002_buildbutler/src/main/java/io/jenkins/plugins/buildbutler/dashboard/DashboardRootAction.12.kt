package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.EmailRulesTable
import io.jenkins.plugins.buildbutler.notifications.EmailNotifier
import io.jenkins.plugins.buildbutler.notifications.TestEmailTemplate
import java.util.logging.Level
import java.util.logging.Logger
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST

open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
    }

    class LicenseException(message: String) : RuntimeException(message)

    /**
     * Deletes an email rule.
     * Body (JSON): { id: "..." }
     */
    @POST
    fun doApiEmailRuleDelete(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("notifications.email_rule_deleted")
            val jenkins = Jenkins.get()
            jenkins.checkPermission(Jenkins.ADMINISTER)
            ensureDb()

            val body = JSONObject.fromObject(req.reader.readText())
            val id = body.getString("id")

            val deleted = DatabaseManager.transaction(DashboardRootActionDoApiEmailRuleDeleteDeletedClosure1x1(id))

            val result = if (deleted == 0) {
                errorMap(404, "Email rule not found")
            } else {
                mapOf("success" to true)
            }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val responseBody = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(responseBody))
        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to e.message)))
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

    /**
     * Body (JSON): { id: "..." }
     * Sends a test email for the given rule.
     */
    @POST
    fun doApiEmailRuleTest(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            PostHogClient.capture("notifications.email_rule_tested")
            val jenkins = Jenkins.get()
            jenkins.checkPermission(Jenkins.ADMINISTER)
            ensureDb()

            val body = JSONObject.fromObject(req.reader.readText())
            val id = body.getString("id")

            val row = DatabaseManager.transaction(DashboardRootActionDoApiEmailRuleTestRuleClosure1x1(id))

            val result = if (row == null) {
                errorMap(404, "Email rule not found")
            } else {
                val recipientsJson = row[EmailRulesTable.recipients]
                val recipientList: List<String> = try {
                    val type = DashboardRootActionDoApiEmailRuleTestRecipientListTypeClosure1x1().type
                    Gson().fromJson<List<String>>(recipientsJson, type)
                        .filter { it.isNotBlank() }
                } catch (e: Exception) {
                    recipientsJson.split(",").map { it.trim() }.filter { it.isNotBlank() }
                }

                if (recipientList.isEmpty()) {
                    errorMap(400, "No recipients configured for this rule")
                } else {
                    val cfg = config()
                    val smtpHost = cfg.smtpHost
                    if (smtpHost.isBlank()) {
                        errorMap(400, "SMTP is not configured")
                    } else run {
                        val ruleFrom = row[EmailRulesTable.fromAddress]
                        val fromAddress = ruleFrom.ifBlank { cfg.emailFromAddress }

                        val subject = TestEmailTemplate.generateSubject()
                        val htmlBody = TestEmailTemplate.generateHtml()

                        val emailNotifier = EmailNotifier()
                        val success = try {
                            emailNotifier.sendEmail(
                                host = smtpHost,
                                port = cfg.smtpPort,
                                useTls = cfg.smtpTls,
                                username = cfg.smtpUsername,
                                password = cfg.getSmtpPasswordValue(),
                                from = fromAddress,
                                to = recipientList,
                                subject = "[TEST] $subject",
                                htmlBody = htmlBody
                            )
                        } catch (e: Exception) {
                            LOGGER.log(Level.WARNING, "Test email failed", e)
                            return@run errorMap(400, "Email send failed: ${e.message?.take(200) ?: "Unknown error"}")
                        }

                        // Log test email to history
                        DatabaseManager.transaction(
                            DashboardRootActionDoApiEmailRuleTestClosure1x1(id, recipientsJson, subject, success)
                        )

                        if (!success) {
                            errorMap(500, "Failed to send test email — check SMTP configuration")
                        } else {
                            mapOf(
                                "success" to true,
                                "data" to mapOf("message" to "Test email sent to ${recipientList.size} recipient(s)")
                            )
                        }
                    }
                }
            }

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val responseBody = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(responseBody))
        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to e.message)))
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

    /**
     * Lists email log entries.
     * Query params: page, pageSize (1-200), ruleId, status
     */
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

            val fetchData = DatabaseManager.transaction(
                DashboardRootActionDoApiEmailLogsClosure1x1(ruleId, status, page, pageSize)
            )

            val result = mapOf(
                "success" to true,
                "data" to fetchData.first,
                "pagination" to mapOf(
                    "page" to page,
                    "pageSize" to pageSize,
                    "total" to fetchData.second,
                    "totalPages" to ((fetchData.second + pageSize - 1) / pageSize)
                )
            )

            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val responseBody = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(responseBody))
        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to e.message)))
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
}
