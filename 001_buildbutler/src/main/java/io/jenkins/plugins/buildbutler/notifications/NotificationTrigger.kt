package io.jenkins.plugins.buildbutler.notifications

import com.google.gson.Gson
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.listeners.BuildRunListener
import java.time.Instant
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Central orchestrator for all notification dispatch.
 *
 * Evaluates Slack and email rules and dispatches notifications accordingly.
 *
 * All exceptions during notification dispatch are caught and logged —
 * they never propagate to affect build processing.
 *
 */
class NotificationTrigger {

    companion object {
        private val LOGGER = Logger.getLogger(NotificationTrigger::class.java.name)

        /**
         * Renders the HTML body of a build notification email.
         * The job name, status, branch and console log tail, if any, are HTML-escaped before embedding.
         */
        fun buildEmailHtml(
            jobName: String,
            buildNumber: Int,
            status: String,
            branch: String?,
            logContent: String?,
            consoleLogLines: Int,
            bodySections: String,
        ): String {
            val statusColor = when (status) {
                "SUCCESS" -> "#2EB67D"
                "FAILURE" -> "#E01E5A"
                "UNSTABLE" -> "#ECB22E"
                "ABORTED" -> "#808080"
                else -> "#36C5F0"
            }
            val sb = StringBuilder()
            sb.append(
                """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <style>
                    body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; margin: 0; padding: 20px; background: #f5f5f5; }
                    .container { max-width: 600px; margin: 0 auto; background: #ffffff; border-radius: 8px; overflow: hidden; box-shadow: 0 1px 3px rgba(0,0,0,0.1); }
                    .header { background: $statusColor; color: #ffffff; padding: 20px; }
                    .header h1 { margin: 0; font-size: 20px; }
                    .content { padding: 20px; }
                    .field { margin-bottom: 12px; }
                    .field-label { font-weight: 600; color: #555; font-size: 12px; text-transform: uppercase; }
                    .field-value { color: #333; font-size: 14px; margin-top: 2px; }
                    .console-log { background: #1e1e1e; color: #d4d4d4; padding: 12px; border-radius: 4px; font-family: 'Courier New', monospace; font-size: 12px; white-space: pre-wrap; word-wrap: break-word; overflow-x: auto; max-height: 400px; }
                    .footer { padding: 12px 20px; background: #f9f9f9; color: #888; font-size: 11px; border-top: 1px solid #eee; }
                </style>
            </head>
            <body>
                <div class="container">
                    <div class="header">
                        <h1>Build ${escapeHtml(status)}</h1>
                    </div>
                    <div class="content">
                        <div class="field">
                            <div class="field-label">Job</div>
                            <div class="field-value">${escapeHtml(jobName)}</div>
                        </div>
                        <div class="field">
                            <div class="field-label">Build</div>
                            <div class="field-value">#$buildNumber</div>
                        </div>
                        <div class="field">
                            <div class="field-label">Status</div>
                            <div class="field-value">${escapeHtml(status)}</div>
                        </div>
                        <div class="field">
                            <div class="field-label">Branch</div>
                            <div class="field-value">${escapeHtml(branch ?: "N/A")}</div>
                        </div>
        """.trimIndent(),
            )

            if (consoleLogLines > 0 && logContent != null) {
                val logTail = logContent.lines().takeLast(consoleLogLines).joinToString("\n")
                if (logTail.isNotBlank()) {
                    val escapedLog = logTail
                        .replace("&", "&amp;")
                        .replace("<", "&lt;")
                        .replace(">", "&gt;")
                    sb.append(
                        """
                        <div class="field" style="margin-top: 16px;">
                            <div class="field-label">Console Log (last $consoleLogLines lines)</div>
                            <div class="console-log">$escapedLog</div>
                        </div>
                """.trimIndent(),
                    )
                }
            }

            sb.append(
                """
                    </div>
                    <div class="footer">
                        Sent by Build Butler Local | ${Instant.now()}
                    </div>
                </div>
            </body>
            </html>
        """.trimIndent(),
            )
            return sb.toString()
        }

        private fun escapeHtml(text: String): String =
            text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
    }

    private val slackNotifier = SlackNotifier()
    private val emailNotifier = EmailNotifier()
    private val queueAlertEvaluator = QueueAlertEvaluator()
    private val gson = Gson()

    /**
     * Called when a build completes.
     * Evaluates both Slack and email rules.
     *
     * @param buildId Stable build identifier
     * @param jobName Name of the job
     * @param buildNumber Build number
     * @param status Build result
     * @param branch Git branch, or null if unknown/not available
     * @param logContent Console log content, or null
     */
    fun onBuildCompleted(
        buildId: String,
        jobName: String,
        buildNumber: Int,
        status: String,
        branch: String?,
        logContent: String?,
    ) {
        val config = BuildButlerLocalConfiguration.get()

        // --- Slack ---
        val slackWebhookUrl = config.slackWebhookUrlValue
        if (slackWebhookUrl.isNotBlank()) {
            try {
                val buildHistoryText = buildHistorySparkline(jobName)
                val sent = when (status) {
                    "FAILURE", "ABORTED" -> {
                        if (config.slackEnabled && config.slackEnabledEvents.contains("build_failure")) {
                            val logTail = logContent?.lines()?.takeLast(config.slackConsoleLogLines)?.joinToString("\n")
                            slackNotifier.sendBuildFailure(
                                slackWebhookUrl, jobName, buildNumber, status, branch,
                                logTail, config.slackConsoleLogLines, buildHistoryText,
                            )
                        } else false
                    }
                    "UNSTABLE" -> {
                        if (config.slackEnabled && config.slackEnabledEvents.contains("build_unstable")) {
                            slackNotifier.sendBuildUnstable(
                                slackWebhookUrl, jobName, buildNumber, branch, buildHistoryText,
                            )
                        } else false
                    }
                    else -> false
                }
                if (sent || status in listOf("FAILURE", "ABORTED", "UNSTABLE")) {
                    logSlackNotification(
                        eventType = "build_${status}",
                        buildId = buildId,
                        agentId = null,
                        jobName = jobName,
                        success = sent,
                    )
                    if (sent) {
                        PostHogClient.capture("notifications.sent", mapOf("channel" to "slack", "event_type" to "build_$status"))
                    }
                }
            } catch (e: Throwable) {
                LOGGER.log(Level.WARNING, "[Build Butler Local] Error sending Slack notification for build $buildId", e)
                logSlackNotification(
                    eventType = "build_${status}",
                    buildId = buildId,
                    agentId = null,
                    jobName = jobName,
                    success = false,
                    errorMessage = e.message,
                )
            }
        }

        // --- Email ---
        try {
            evaluateEmailRules(buildId, jobName, buildNumber, status, branch, logContent)
        } catch (e: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error evaluating email rules for build $buildId", e)
        }
    }

    /**
     * Called when a Jenkins agent goes offline.
     *
     * @param agentName Name of the agent that went offline
     */
    fun onAgentOffline(agentName: String) {
        val config = BuildButlerLocalConfiguration.get()

        val slackWebhookUrl = config.slackWebhookUrlValue
        if (slackWebhookUrl.isBlank() || !config.slackEnabled || !config.slackEnabledEvents.contains("agent_offline")) return

        try {
            val sent = slackNotifier.sendAgentOffline(slackWebhookUrl, agentName)
            logSlackNotification(
                eventType = "agent_offline",
                buildId = null,
                agentId = agentName,
                jobName = null,
                success = sent,
            )
            if (sent) {
                PostHogClient.capture("notifications.sent", mapOf("channel" to "slack", "event_type" to "agent_offline"))
            }
        } catch (e: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error sending agent offline Slack notification for $agentName", e)
            logSlackNotification(
                eventType = "agent_offline",
                buildId = null,
                agentId = agentName,
                jobName = null,
                success = false,
                errorMessage = e.message,
            )
        }
    }

    /**
     * Called on each queue snapshot. Evaluates queue alert rules and fires
     * Slack notifications for matching conditions.
     *
     * @param queueDepth Total queue depth across all labels
     * @param labelDepths Per-label queue depth breakdown
     */
    fun onQueueSnapshot(queueDepth: Int, labelDepths: Map<String, Int>) {
        val config = BuildButlerLocalConfiguration.get()
        val slackWebhookUrl = config.slackWebhookUrlValue
        if (slackWebhookUrl.isBlank()) return

        val rules = parseQueueAlertRules(config.queueAlertRulesJson)
        if (rules.isEmpty()) return

        val cooldownMinutes = config.queueAlertCooldownMinutes.coerceAtLeast(1)
        val triggered = queueAlertEvaluator.evaluate(rules, queueDepth, labelDepths, cooldownMinutes)

        for (rule in triggered) {
            try {
                val effectiveThreshold = rule.threshold
                val sent = slackNotifier.sendQueueHigh(slackWebhookUrl, queueDepth, effectiveThreshold)
                logSlackNotification(
                    eventType = "queue_alert",
                    buildId = null,
                    agentId = null,
                    jobName = "queue_rule:${rule.id}",
                    success = sent,
                )
                if (sent) {
                    PostHogClient.capture("notifications.sent", mapOf("channel" to "slack", "event_type" to "queue_alert"))
                }
            } catch (e: Throwable) {
                LOGGER.log(Level.WARNING, "[Build Butler Local] Error sending queue alert Slack notification for rule ${rule.id}", e)
                logSlackNotification(
                    eventType = "queue_alert",
                    buildId = null,
                    agentId = null,
                    jobName = "queue_rule:${rule.id}",
                    success = false,
                    errorMessage = e.message,
                )
            }
        }
    }

    private fun evaluateEmailRules(
        buildId: String,
        jobName: String,
        buildNumber: Int,
        status: String,
        branch: String?,
        logContent: String?,
    ) {
        if (!DatabaseManager.isInitialized) return

        val config = BuildButlerLocalConfiguration.get()
        val smtpHost = config.smtpHost
        if (smtpHost.isBlank()) return

        val rules = DatabaseManager.transaction(NotificationTriggerEvaluateEmailRulesRulesClosure)

        for (rule in rules) {
            try {
                // Parse filter rules from jobPattern (new JSON format or legacy glob)
                val filterRules = parseFilterRules(rule.jobPattern)
                if (!matchesFilterRules(jobName, status, filterRules)) continue

                val recipientList = parseRecipientList(rule.recipients)
                if (recipientList.isEmpty()) continue

                // Build subject
                val subject = rule.subjectTemplate
                    .replace("{{jobName}}", jobName)
                    .replace("{{buildNumber}}", buildNumber.toString())
                    .replace("{{status}}", status)
                    .replace("{{branch}}", branch ?: "N/A")

                // Build HTML body
                val htmlBody = buildEmailHtmlBody(
                    jobName = jobName,
                    buildNumber = buildNumber,
                    status = status,
                    branch = branch,
                    logContent = logContent,
                    consoleLogLines = rule.consoleLogLines,
                    bodySections = rule.bodySections,
                )

                // Determine from address: rule-level override or global default
                val fromAddress = rule.fromAddress.ifBlank { config.emailFromAddress }

                // Send
                val sent = emailNotifier.sendEmail(
                    smtpHost = smtpHost,
                    smtpPort = config.smtpPort,
                    smtpTls = config.smtpTls,
                    smtpUsername = config.smtpUsername,
                    smtpPassword = config.smtpPasswordValue,
                    fromAddress = fromAddress,
                    recipients = recipientList,
                    subject = subject,
                    htmlBody = htmlBody,
                )

                if (sent) {
                    PostHogClient.capture("notifications.sent", mapOf("channel" to "email", "event_type" to "build_completed"))
                }

                logEmailNotification(
                    emailRuleId = rule.id,
                    buildId = buildId,
                    jobName = jobName,
                    buildNumber = buildNumber,
                    recipients = rule.recipients,
                    subject = subject,
                    success = sent,
                )
            } catch (e: Throwable) {
                LOGGER.log(Level.WARNING, "[Build Butler Local] Error evaluating email rule '${rule.name}' for build $buildId", e)
                logEmailNotification(
                    emailRuleId = rule.id,
                    buildId = buildId,
                    jobName = jobName,
                    buildNumber = buildNumber,
                    recipients = rule.recipients,
                    subject = "Error",
                    success = false,
                    errorMessage = e.message,
                )
            }
        }
    }

    private fun logSlackNotification(
        eventType: String,
        buildId: String?,
        agentId: String?,
        jobName: String?,
        success: Boolean,
        errorMessage: String? = null,
    ) {
        if (!DatabaseManager.isInitialized) return
        try {
            DatabaseManager.transaction(
                NotificationTriggerLogSlackNotificationClosure(eventType, buildId, agentId, jobName, success, errorMessage),
            )
        } catch (e: Throwable) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Error logging Slack notification result", e)
        }
    }

    private fun logEmailNotification(
        emailRuleId: String,
        buildId: String,
        jobName: String,
        buildNumber: Int,
        recipients: String,
        subject: String,
        success: Boolean,
        errorMessage: String? = null,
    ) {
        if (!DatabaseManager.isInitialized) return
        try {
            DatabaseManager.transaction(
                NotificationTriggerLogEmailNotificationClosure(
                    emailRuleId, buildId, jobName, buildNumber, recipients, subject, success, errorMessage,
                ),
            )
        } catch (e: Throwable) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Error logging email notification result", e)
        }
    }

    /**
     * Builds a build-history sparkline string for the recent builds of [jobName].
     *
     * @return Multi-line string ready to embed in a Slack message, or null if there is no history or it cannot be read.
     */
    private fun buildHistorySparkline(jobName: String): String? {
        if (!DatabaseManager.isInitialized) return null
        return try {
            val recentBuilds = DatabaseManager.transaction(NotificationTriggerBuildHistorySparklineRecentBuildsClosure(jobName))
            if (recentBuilds.isEmpty()) return null

            val dots = recentBuilds.joinToString(" ", transform = NotificationTriggerBuildHistorySparklineDotsClosure)
            val passed = recentBuilds.count { it["status"]?.toString() == "SUCCESS" }
            val failed = recentBuilds.size - passed
            val rate = if (recentBuilds.isNotEmpty()) (passed * 100) / recentBuilds.size else 0
            "*Recent Build History (last ${recentBuilds.size}):*\n$dots\n_$passed passed, $failed failed — $rate% success rate_"
        } catch (e: Throwable) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Error building history sparkline for $jobName", e)
            null
        }
    }

    private fun parseQueueAlertRules(json: String): List<QueueAlertRule> {
        if (json.isBlank()) return emptyList()
        return try {
            val type = NotificationTriggerParseQueueAlertRulesTypeClosure().type
            gson.fromJson<List<QueueAlertRule>>(json, type)!!
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error parsing queue alert rules JSON", e)
            emptyList()
        }
    }

    private fun parseFilterRules(json: String): List<FilterRuleInternal> {
        if (json.isBlank()) return emptyList()
        return try {
            val type = NotificationTriggerParseFilterRulesTypeClosure().type
            gson.fromJson<List<FilterRuleInternal>>(json, type)!!
        } catch (e: Exception) {
            // Fallback: treat as legacy glob
            LOGGER.log(Level.FINE, "[Build Butler Local] Error parsing filter rules JSON, treating as glob pattern", e)
            listOf(FilterRuleInternal(field = "jobName", operator = "matches", value = json))
        }
    }

    private fun parseRecipientList(json: String): List<String> {
        if (json.isBlank()) return emptyList()
        return try {
            val type = NotificationTriggerParseRecipientListTypeClosure().type
            val parsed: List<String> = gson.fromJson(json, type)
            parsed.filter { it.isNotBlank() }
        } catch (e: Exception) {
            // Fallback: try as comma-separated string
            json.split(",").map { it.trim() }.filter { it.isNotBlank() }
        }
    }

    private fun matchesFilterRules(jobName: String, status: String, rules: List<FilterRuleInternal>): Boolean {
        if (rules.isEmpty()) return true
        for (rule in rules) {
            val fieldValue = when (rule.field) {
                "jobName" -> jobName
                "status" -> status
                else -> continue
            }
            val matches = when (rule.operator) {
                "matches" -> {
                    try { BuildRunListener.matchesJobPattern(fieldValue, rule.value) } catch (_: Exception) { true }
                }
                "contains" -> fieldValue.contains(rule.value, ignoreCase = true)
                "startsWith" -> fieldValue.startsWith(rule.value, ignoreCase = true)
                "endsWith" -> fieldValue.endsWith(rule.value, ignoreCase = true)
                "equals" -> fieldValue.equals(rule.value, ignoreCase = true)
                "notEquals" -> !fieldValue.equals(rule.value, ignoreCase = true)
                else -> true
            }
            if (!matches) return false
        }
        return true
    }

    private fun buildEmailHtmlBody(
        jobName: String,
        buildNumber: Int,
        status: String,
        branch: String?,
        logContent: String?,
        consoleLogLines: Int,
        bodySections: String,
    ): String {
        return buildEmailHtml(jobName, buildNumber, status, branch, logContent, consoleLogLines, bodySections)
    }

    /**
     * Email notification rule as loaded from the database.
     */
    internal data class EmailRuleInternal(
        val id: String,
        val name: String,
        val jobPattern: String,
        val recipients: String,
        val fromAddress: String,
        val subjectTemplate: String,
        val bodySections: String,
        val consoleLogLines: Int,
    )

    /**
     * Single filter condition on a build field, used for email rule matching.
     */
    internal data class FilterRuleInternal(
        val field: String,
        val operator: String,
        val value: String,
    )

}
