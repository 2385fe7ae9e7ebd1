/*
 * Sends build, agent and queue notifications to Slack and SMTP email, and records each attempt in
 * the database. Each of the three public entry points reads the global configuration first and
 * stops early when the webhook or SMTP host is blank or the event is switched off. After a build,
 * Slack gets a message with history, stages, test counts and an optional chart URL. Every stored
 * email rule is then checked against the build's job and status, and matching rules send HTML
 * built by the companion's template. Most database reads and log writes first check
 * DatabaseManager.isInitialized() and turn errors into null, empty lists or FINE log entries, so a
 * failed lookup or log write never stops a send.
 */
package io.jenkins.plugins.buildbutler.notifications

import com.google.gson.Gson
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.PipelineRepository
import io.jenkins.plugins.buildbutler.listeners.BuildRunListener
import java.net.URLEncoder
import java.time.Instant
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Orchestrates notification dispatch. Reads config, evaluates rules, fires Slack and email.
 */
class NotificationTrigger {

    /**
     * Holds the HTML email template so it can be called without an instance; the instance method
     * buildEmailHtmlBody forwards to it unchanged.
     */
    companion object {
        private val LOGGER = Logger.getLogger(NotificationTrigger::class.java.name)

        /**
         * Build the HTML email body by substituting template variables into a styled HTML template.
         * Produces a complete HTML document with inline CSS and a colored header bar.
         */
        fun buildEmailHtml(
            jobName: String,
            buildNumber: Int,
            status: String,
            branch: String?,
            logContent: String?,
            consoleLogLines: Int,
            bodySections: String
        ): String {
            // Picks the header bar color from the build status; any status other than the four
            // listed, for example NOT_BUILT, gets the fallback color.
            val statusColor = when (status) {
                "SUCCESS" -> "#2EB67D"
                "FAILURE" -> "#E01E5A"
                "UNSTABLE" -> "#ECB22E"
                "ABORTED" -> "#808080"
                else -> "#36C5F0"
            }

            // Branch is escaped for &, < and > only; a null branch shows as N/A.
            val safeBranch = (branch ?: "N/A")
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")

            // The document is built in three separately trimIndent-ed pieces (head and fields,
            // optional log, footer) so the log section can be left out without breaking the
            // markup.
            return buildString {
                append("""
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
                            <div class="field-value">$safeBranch</div>
                        </div>
        """.trimIndent())

                // Console log section
                if (consoleLogLines > 0 && logContent != null) {
                    val logTail = logContent.lines().takeLast(consoleLogLines).joinToString("\n")
                    // A tail of only whitespace drops the section; for example, a log ending in a
                    // newline has an empty last line, so with consoleLogLines 1 the tail is empty
                    // and no log block is added.
                    if (logTail.isNotBlank()) {
                        // Escape HTML entities in log content
                        val safeLog = logTail
                            .replace("&", "&amp;")
                            .replace("<", "&lt;")
                            .replace(">", "&gt;")
                        // The label shows the configured count, not the number of lines actually
                        // kept.
                        append("""
                        <div class="field" style="margin-top: 16px;">
                            <div class="field-label">Console Log (last $consoleLogLines lines)</div>
                            <div class="console-log">$safeLog</div>
                        </div>
                """.trimIndent())
                    }
                }

                // The footer stamps the time of sending via Instant.now(), printed in ISO-8601 UTC
                // form.
                append("""
                    </div>
                    <div class="footer">
                        Sent by Build Butler Local | ${Instant.now()}
                    </div>
                </div>
            </body>
            </html>
        """.trimIndent())
            }
        }

        /**
         * & must be replaced first: if < were done first, "a<b" would become "a&lt;b" and then
         * "a&amp;lt;b". Unlike the inline escapes above, this also escapes double and single
         * quotes.
         */
        private fun escapeHtml(text: String): String =
            text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
    }

    /**
     * One notifier and one evaluator are created per NotificationTrigger and reused by every event
     * this instance handles.
     */
    private val slackNotifier = SlackNotifier()
    private val emailNotifier = EmailNotifier()
    private val queueAlertEvaluator = QueueAlertEvaluator()
    private val gson = Gson()

    /**
     * One filter condition, parsed by Gson from an email rule's jobPattern; matchesFilterRules
     * reads field and operator as plain strings, and any value it does not know passes.
     */
    internal data class FilterRuleInternal(
        val field: String,
        val operator: String,
        val value: String
    )

    /**
     * One email rule as loaded from the database; jobPattern holds a JSON filter array or a plain
     * glob, recipients holds a JSON string array or a comma list, and a blank fromAddress falls
     * back to the global sender.
     */
    internal data class EmailRuleInternal(
        val id: String,
        val name: String,
        val jobPattern: String,
        val recipients: String,
        val fromAddress: String,
        val subjectTemplate: String,
        val bodySections: String,
        val consoleLogLines: Int
    )

    /**
     * Test counts for one build; when it is null, the Slack calls get 0 for every count and no
     * chart URL is built.
     */
    internal data class TestSummary(
        val total: Int,
        val passed: Int,
        val failed: Int,
        val skipped: Int
    )

    /**
     * Per-build test counts, one point per build, used to build the stacked bars of the trend
     * chart.
     */
    internal data class TestTrendPoint(
        val buildNumber: Int,
        val passed: Int,
        val failed: Int,
        val skipped: Int
    )

    /**
     * Called when a build completes. Evaluates all notification rules and fires matching ones.
     */
    fun onBuildCompleted(
        buildId: String,
        jobName: String,
        buildNumber: Int,
        status: String,
        branch: String?,
        logContent: String?,
        jenkinsUrl: String? = null
    ) {
        // Configuration is read once per call, so every check below sees the same snapshot.
        val config = BuildButlerLocalConfiguration.get()

        // --- Slack notification ---
        val slackWebhookUrl = config.getSlackWebhookUrlValue()
        // A blank webhook skips all Slack work, including the history, stage and test lookups;
        // email rules are still evaluated below.
        if (slackWebhookUrl.isNotBlank()) {
            try {
                val historyText = buildHistorySparkline(jobName)
                // A failed stage read is logged at FINE and replaced by an empty list so the
                // message is still sent.
                val stageRows = try {
                    if (DatabaseManager.isInitialized()) PipelineRepository.getStagesByBuildId(buildId)
                    else emptyList()
                } catch (e: Throwable) {
                    LOGGER.log(Level.FINE, "[Build Butler Local] Could not read stages for build $buildId", e)
                    emptyList()
                }
                val tSummary = getTestSummary(buildId)
                // The trend chart is only built when a test summary exists, which avoids charting
                // jobs with no recorded tests.
                val tChartUrl = if (tSummary != null) getTestTrendChartUrl(jobName) else null
                // logTail is null when there is no log; slackConsoleLogLines 0 gives an empty
                // string, since takeLast(0) keeps nothing.
                val logTail = logContent?.lines()?.takeLast(config.slackConsoleLogLines)?.joinToString("\n")

                // Only FAILURE, ABORTED and UNSTABLE can send; SUCCESS and any other status give
                // null, and ABORTED shares the build_failure event switch with FAILURE.
                val succeeded = when (status) {
                    "FAILURE", "ABORTED" -> {
                        if (config.slackEnabled && config.slackEnabledEvents.contains("build_failure")) {
                            slackNotifier.sendBuildFailure(
                                webhookUrl = slackWebhookUrl,
                                jobName = jobName,
                                buildNumber = buildNumber,
                                status = status,
                                branch = branch,
                                consoleLogTail = logTail,
                                consoleLogLines = config.slackConsoleLogLines,
                                buildHistory = historyText,
                                stages = stageRows,
                                jenkinsUrl = jenkinsUrl,
                                testTotal = tSummary?.total ?: 0,
                                testPassed = tSummary?.passed ?: 0,
                                testFailed = tSummary?.failed ?: 0,
                                testSkipped = tSummary?.skipped ?: 0,
                                testChartUrl = tChartUrl
                            )
                        } else {
                            // null here means Slack or the event is off, which is different from
                            // false, a send that was attempted and failed.
                            null
                        }
                    }
                    "UNSTABLE" -> {
                        if (config.slackEnabled && config.slackEnabledEvents.contains("build_unstable")) {
                            slackNotifier.sendBuildUnstable(
                                webhookUrl = slackWebhookUrl,
                                jobName = jobName,
                                buildNumber = buildNumber,
                                branch = branch,
                                consoleLogTail = logTail,
                                consoleLogLines = config.slackConsoleLogLines,
                                buildHistory = historyText,
                                stages = stageRows,
                                jenkinsUrl = jenkinsUrl,
                                testTotal = tSummary?.total ?: 0,
                                testPassed = tSummary?.passed ?: 0,
                                testFailed = tSummary?.failed ?: 0,
                                testSkipped = tSummary?.skipped ?: 0,
                                testChartUrl = tChartUrl
                            )
                        } else {
                            null
                        }
                    }
                    else -> null
                }

                // null: no send was attempted (Slack or the event is off), so nothing is logged
                if (succeeded != null) {
                    // The event type carries the raw status, so an aborted build is logged as
                    // build_ABORTED.
                    logSlackNotification(
                        eventType = "build_$status",
                        buildId = buildId,
                        agentId = null,
                        jobName = jobName,
                        success = succeeded
                    )
                    // Analytics are only captured for successful sends, while the log row above
                    // records both outcomes.
                    if (succeeded) {
                        PostHogClient.capture(
                            "notifications.sent",
                            mapOf(
                                "channel" to "slack",
                                "event_type" to "build_$status"
                            )
                        )
                    }
                }
            } catch (e: Throwable) {
                // Any throwable from the lookups or the send is logged and recorded as a failed
                // attempt with its message; logSlackNotification itself swallows its own errors,
                // so nothing escapes this catch.
                LOGGER.log(Level.WARNING, "[Build Butler Local] Error sending Slack notification for build $buildId", e)
                logSlackNotification(
                    eventType = "build_$status",
                    buildId = buildId,
                    agentId = null,
                    jobName = jobName,
                    success = false,
                    errorMessage = e.message
                )
            }
        }

        // --- Email notification ---
        try {
            // This runs in its own try so a Slack failure or a blank webhook never stops email,
            // and email errors never reach the caller.
            evaluateEmailRules(buildId, jobName, buildNumber, status, branch, logContent)
        } catch (e: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error evaluating email rules for build $buildId", e)
        }
    }

    /**
     * Called when an agent goes offline. Fires Slack alert if configured.
     */
    fun onAgentOffline(agentName: String) {
        // The checks run from cheapest to most specific: a blank webhook first, then the global
        // Slack switch and the agent_offline event.
        val config = BuildButlerLocalConfiguration.get()
        val slackWebhookUrl = config.getSlackWebhookUrlValue()
        if (slackWebhookUrl.isBlank()) return

        if (!config.slackEnabled || !config.slackEnabledEvents.contains("agent_offline")) return

        try {
            // The agent name is stored in the agentId column of the log row; buildId and jobName
            // stay null.
            val sent = slackNotifier.sendAgentOffline(slackWebhookUrl, agentName)
            logSlackNotification(
                eventType = "agent_offline",
                buildId = null,
                agentId = agentName,
                jobName = null,
                success = sent
            )
            if (sent) {
                PostHogClient.capture(
                    "notifications.sent",
                    mapOf("channel" to "slack", "event_type" to "agent_offline")
                )
            }
        } catch (e: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error sending agent offline Slack notification for $agentName", e)
            logSlackNotification(
                eventType = "agent_offline",
                buildId = null,
                agentId = agentName,
                jobName = null,
                success = false,
                errorMessage = e.message
            )
        }
    }

    /**
     * Called with a queue snapshot. Evaluates queue alert rules and fires Slack for each triggered rule.
     */
    fun onQueueSnapshot(queueDepth: Int, labelDepths: Map<String, Int>) {
        // Unlike the agent alert, this path checks no global Slack switch or event list, only a
        // non-blank webhook and a non-empty rule list.
        val config = BuildButlerLocalConfiguration.get()
        val slackWebhookUrl = config.getSlackWebhookUrlValue()
        if (slackWebhookUrl.isBlank()) return

        // Parse queue alert rules from global config
        val rules = parseQueueAlertRules(config.queueAlertRulesJson)
        // A blank or unparsable rules JSON yields an empty list, so no evaluation runs.
        if (rules.isEmpty()) return

        // The cooldown is kept at one minute or more, so a configured 0 or -5 becomes 1.
        val cooldown = config.queueAlertCooldownMinutes.coerceAtLeast(1)
        // Only the rules the evaluator returns are sent; each gets its own message and its own log
        // row.
        val triggered = queueAlertEvaluator.evaluate(rules, queueDepth, labelDepths, cooldown)

        // Each rule has its own try, so a failure on one rule does not stop alerts for the rest.
        for (rule in triggered) {
            try {
                val threshold = rule.threshold
                // The message carries the overall queue depth and the rule's threshold;
                // labelDepths is only used by the evaluator.
                val sent = slackNotifier.sendQueueHigh(slackWebhookUrl, queueDepth, threshold)
                // The jobName column is reused to tag the row with the rule, for example
                // queue_rule:r1 for a rule with id r1.
                logSlackNotification(
                    eventType = "queue_alert",
                    buildId = null,
                    agentId = null,
                    jobName = "queue_rule:${rule.id}",
                    success = sent
                )
                if (sent) {
                    PostHogClient.capture(
                        "notifications.sent",
                        mapOf("channel" to "slack", "event_type" to "queue_alert")
                    )
                }
            } catch (e: Throwable) {
                LOGGER.log(Level.WARNING, "[Build Butler Local] Error sending queue alert Slack notification for rule ${rule.id}", e)
                logSlackNotification(
                    eventType = "queue_alert",
                    buildId = null,
                    agentId = null,
                    jobName = "queue_rule:${rule.id}",
                    success = false,
                    errorMessage = e.message
                )
            }
        }
    }

    // --- Email Rule Evaluation ---

    private fun evaluateEmailRules(
        buildId: String,
        jobName: String,
        buildNumber: Int,
        status: String,
        branch: String?,
        logContent: String?
    ) {
        // Rules live in the database, so without it no email can be matched or sent.
        if (!DatabaseManager.isInitialized()) return

        val config = BuildButlerLocalConfiguration.get()
        val smtpHost = config.smtpHost
        // An unset SMTP host skips all rules silently; nothing is logged for them.
        if (smtpHost.isBlank()) return // SMTP not configured

        // All rules are loaded in one transaction before any sending, so no database transaction
        // is held open while SMTP calls run.
        val rules: List<EmailRuleInternal> = DatabaseManager.transaction(NotificationTriggerEvaluateEmailRulesRulesClosure)

        // Each rule has its own try, so a bad rule is logged as a failed send and the loop moves
        // on.
        for (rule in rules) {
            try {
                // Evaluate filter rules (jobPattern supports both glob and JSON filter arrays)
                val filterRules = parseFilterRules(rule.jobPattern)
                // A blank jobPattern gives no filters, and no filters match every build.
                if (!matchesFilterRules(jobName, status, filterRules)) {
                    continue
                }

                // Parse recipients
                val recipientList = parseRecipientList(rule.recipients)
                // A rule whose recipients parse to nothing is skipped with no log row.
                if (recipientList.isEmpty()) continue

                // Build email subject
                val subject = rule.subjectTemplate
                    .replace("{{jobName}}", jobName)
                    .replace("{{buildNumber}}", buildNumber.toString())
                    .replace("{{status}}", status)
                    .replace("{{branch}}", branch ?: "N/A")

                // Build HTML body with sections
                val bodyHtml = buildEmailHtmlBody(
                    jobName = jobName,
                    buildNumber = buildNumber,
                    status = status,
                    branch = branch,
                    logContent = logContent,
                    consoleLogLines = rule.consoleLogLines,
                    bodySections = rule.bodySections
                )

                // Determine from address (use rule-specific or global default)
                val fromAddr = rule.fromAddress.ifBlank { config.emailFromAddress }

                // The SMTP password is read through its getter at send time; sendEmail reports
                // success as a Boolean.
                val sent = emailNotifier.sendEmail(
                    smtpHost = smtpHost,
                    smtpPort = config.smtpPort,
                    smtpTls = config.smtpTls,
                    smtpUsername = config.smtpUsername,
                    smtpPassword = config.getSmtpPasswordValue(),
                    fromAddress = fromAddr,
                    recipients = recipientList,
                    subject = subject,
                    htmlBody = bodyHtml
                )

                // Analytics are captured only on success, and every email is tagged
                // build_completed whatever the status.
                if (sent) {
                    PostHogClient.capture(
                        "notifications.sent",
                        mapOf("channel" to "email", "event_type" to "build_completed")
                    )
                }
                // The raw recipients string is stored, not the parsed list.
                logEmailNotification(
                    emailRuleId = rule.id,
                    buildId = buildId,
                    jobName = jobName,
                    buildNumber = buildNumber,
                    recipients = rule.recipients,
                    subject = subject,
                    success = sent
                )

            } catch (e: Throwable) {
                // On error the subject is logged as Error, because the built subject may not exist
                // yet when the failure happens.
                LOGGER.log(Level.WARNING, "[Build Butler Local] Error evaluating email rule '${rule.name}' for build $buildId", e)
                logEmailNotification(
                    emailRuleId = rule.id,
                    buildId = buildId,
                    jobName = jobName,
                    buildNumber = buildNumber,
                    recipients = rule.recipients,
                    subject = "Error",
                    success = false,
                    errorMessage = e.message
                )
            }
        }
    }

    // --- Logging ---

    private fun logSlackNotification(
        eventType: String,
        buildId: String?,
        agentId: String?,
        jobName: String?,
        success: Boolean,
        errorMessage: String? = null
    ) {
        // Without a database there is nowhere to record the attempt, so it is dropped.
        if (!DatabaseManager.isInitialized()) return
        try {
            // Write errors are logged at FINE and swallowed, so recording a result can never turn
            // a send into a failure or throw into the callers' catch blocks.
            DatabaseManager.transaction(
                NotificationTriggerLogSlackNotificationClosure(eventType, buildId, agentId, jobName, success, errorMessage)
            )
        } catch (e: Throwable) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Error logging Slack notification result", e)
        }
    }

    /**
     * Same pattern as the Slack logger: skipped without a database, and write errors swallowed at
     * FINE.
     */
    private fun logEmailNotification(
        emailRuleId: String,
        buildId: String,
        jobName: String,
        buildNumber: Int,
        recipients: String,
        subject: String,
        success: Boolean,
        errorMessage: String? = null
    ) {
        if (!DatabaseManager.isInitialized()) return
        try {
            DatabaseManager.transaction(
                NotificationTriggerLogEmailNotificationClosure(
                    emailRuleId, buildId, jobName, buildNumber, recipients, subject, success, errorMessage
                )
            )
        } catch (e: Throwable) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Error logging email notification result", e)
        }
    }

    /**
     * Build a QuickChart.io chart URL showing recent build test results as a stacked bar chart.
     */
    private fun getTestTrendChartUrl(jobName: String): String? {
        // Returns null when there is no database, no trend data or any error, and the Slack
        // message then has no chart.
        if (!DatabaseManager.isInitialized()) return null
        return try {
            val trend: List<TestTrendPoint> = DatabaseManager.transaction(NotificationTriggerGetTestTrendChartUrlTrendClosure(jobName))
            if (trend.isEmpty()) return null

            // Each trend point is turned into text by the given transform and joined with commas,
            // which places the four series inside the JSON arrays below.
            val labels = trend.joinToString(",", transform = NotificationTriggerGetTestTrendChartUrlLabelsClosure)
            val passedData = trend.joinToString(",", transform = NotificationTriggerGetTestTrendChartUrlPassedClosure)
            val failedData = trend.joinToString(",", transform = NotificationTriggerGetTestTrendChartUrlFailedClosure)
            val skippedData = trend.joinToString(",", transform = NotificationTriggerGetTestTrendChartUrlSkippedClosure)

            // Both axes are stacked, so passed, failed and skipped counts pile into one bar per
            // build; the colors match the email header colors for success and failure.
            val chartConfig = """{"type":"bar","data":{"labels":[$labels],"datasets":[{"label":"Passed","data":[$passedData],"backgroundColor":"#2eb67d"},{"label":"Failed","data":[$failedData],"backgroundColor":"#e01e5a"},{"label":"Skipped","data":[$skippedData],"backgroundColor":"#808080"}]},"options":{"scales":{"xAxes":[{"stacked":true}],"yAxes":[{"stacked":true,"ticks":{"beginAtZero":true}}]},"title":{"display":true,"text":"Test Results Trend"}}}"""

            // The JSON is form-encoded to fit in the c query parameter; for example, the spaces in
            // the chart title become plus signs.
            val encoded = URLEncoder.encode(chartConfig, "UTF-8")
            "https://quickchart.io/chart?w=500&h=200&c=$encoded"
        } catch (e: Throwable) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Could not build test trend chart for $jobName", e)
            null
        }
    }

    /**
     * Returns null when there is no database or the read fails, and the caller then uses 0 for
     * every count.
     */
    private fun getTestSummary(buildId: String): TestSummary? {
        if (!DatabaseManager.isInitialized()) return null
        return try {
            DatabaseManager.transaction(NotificationTriggerGetTestSummaryClosure(buildId))
        } catch (e: Throwable) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Could not read test summary for build $buildId", e)
            null
        }
    }

    /**
     * Builds Slack markdown: a bold heading, one marker per recent build and an italic summary
     * line; it returns null when there is no database, no builds or an error.
     */
    private fun buildHistorySparkline(jobName: String): String? {
        if (!DatabaseManager.isInitialized()) return null
        return try {
            val recent = DatabaseManager.transaction(NotificationTriggerBuildHistorySparklineRecentBuildsClosure(jobName))
            if (recent.isEmpty()) return null
            val dots = recent.joinToString(" ", transform = NotificationTriggerBuildHistorySparklineDotsClosure)
            // Only SUCCESS counts as passed, so UNSTABLE and ABORTED builds are counted as failed.
            val passed = recent.count { it["status"]?.toString() == "SUCCESS" }
            val failed = recent.size - passed
            // Integer division rounds down: 3 passes out of 5 gives 60, and 2 out of 3 gives 66.
            val rate = if (recent.isNotEmpty()) (passed * 100 / recent.size) else 0
            "*Recent Build History (last ${recent.size}):*\n$dots\n_$passed passed, $failed failed — $rate% success rate_"
        } catch (e: Throwable) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Error building history sparkline for $jobName", e)
            null
        }
    }

    // --- Helpers ---

    private fun parseQueueAlertRules(json: String): List<QueueAlertRule> {
        // A blank config means no queue rules.
        if (json.isBlank()) return emptyList()
        return try {
            // Gson is given a Type taken from this object so it can build the list with the right
            // element class.
            val type = NotificationTriggerParseQueueAlertRulesTypeClosure().type
            // A null result from Gson throws at !!, and the catch turns that, or any malformed
            // JSON, into an empty list plus a WARNING.
            gson.fromJson<List<QueueAlertRule>>(json, type)!!
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error parsing queue alert rules JSON", e)
            emptyList()
        }
    }

    private fun parseFilterRules(json: String): List<FilterRuleInternal> {
        // A blank pattern gives no filters, which matchesFilterRules treats as matching every
        // build.
        if (json.isBlank()) return emptyList()
        // First try to parse as JSON array of filter rules
        return try {
            // Same Type lookup as the queue rules, but for filter conditions.
            val type = NotificationTriggerParseFilterRulesTypeClosure().type
            gson.fromJson<List<FilterRuleInternal>>(json, type)!!
        } catch (e: Exception) {
            // If JSON parsing fails, treat the whole string as a glob pattern
            LOGGER.log(Level.FINE, "[Build Butler Local] Error parsing filter rules JSON, treating as glob pattern", e)
            // Text that does not parse as a JSON array, such as release-*, becomes one condition:
            // jobName matches release-*.
            listOf(FilterRuleInternal(field = "jobName", operator = "matches", value = json))
        }
    }

    private fun parseRecipientList(json: String): List<String> {
        if (json.isBlank()) return emptyList()
        return try {
            val type = NotificationTriggerParseRecipientListTypeClosure().type
            // A JSON array has its blank entries dropped, so ["alpha", "", "beta"] gives two
            // recipients.
            gson.fromJson<List<String>>(json, type).filter { it.isNotBlank() }
        } catch (e: Exception) {
            // Try comma-separated fallback
            json.split(",").map { it.trim() }.filter { it.isNotBlank() }
        }
    }

    /**
     * Evaluate whether a job name and status match all filter rules (AND logic).
     */
    private fun matchesFilterRules(jobName: String, status: String, filters: List<FilterRuleInternal>): Boolean {
        // No filters means the rule applies to every job and status.
        if (filters.isEmpty()) return true
        // Conditions are combined with AND; a condition on an unknown field is skipped as passing
        // rather than failing the rule.
        return filters.all { filter ->
            val fieldValue = when (filter.field) {
                "jobName" -> jobName
                "status" -> status
                else -> return@all true // unknown field, pass
            }
            // Every operator except matches compares case-insensitively; for example, status
            // notEquals success fails for status SUCCESS, so the rule is skipped.
            when (filter.operator) {
                "matches" -> {
                    // Pattern matching is delegated to BuildRunListener.matchesJobPattern; if it
                    // throws, the condition counts as a match.
                    try {
                        BuildRunListener.matchesJobPattern(fieldValue, filter.value)
                    } catch (e: Exception) { true }
                }
                "contains" -> fieldValue.contains(filter.value, ignoreCase = true)
                "startsWith" -> fieldValue.startsWith(filter.value, ignoreCase = true)
                "endsWith" -> fieldValue.endsWith(filter.value, ignoreCase = true)
                "equals" -> fieldValue.equals(filter.value, ignoreCase = true)
                "notEquals" -> !fieldValue.equals(filter.value, ignoreCase = true)
                else -> true // unknown operator, pass
            }
        }
    }

    private fun buildEmailHtmlBody(
        jobName: String,
        buildNumber: Int,
        status: String,
        branch: String?,
        logContent: String?,
        consoleLogLines: Int,
        bodySections: String
    ): String {
        // Delegates to the companion template with the same arguments in the same order.
        return buildEmailHtml(jobName, buildNumber, status, branch, logContent, consoleLogLines, bodySections)
    }

}
