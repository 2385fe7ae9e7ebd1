/*
 * Builds Slack incoming-webhook payloads for build failures, unstable builds, offline agents,
 * queue alerts and a sample test message, then posts them as JSON over HTTP. Each public send
 * method builds a top-level text line and one coloured attachment. That attachment's block array
 * comes from buildBlocks: a header, an optional field section, an optional divider and footer, and
 * a closing context line. The build senders take that array back out, pop its closing context
 * block, append sections for log tail, stages, test results and history, and then put the context
 * block back last. Every send ends in postWebhook, which returns true only on a successful HTTP
 * response.
 */
package io.jenkins.plugins.buildbutler.notifications

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds one HTTP client and one Gson instance that every send method shares until shutdown is
 * called.
 */
class SlackNotifier {

    /**
     * Each webhook call waits at most 10 seconds to connect and 30 seconds between reads; a
     * timeout surfaces as an exception that postWebhook turns into false.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Serializes the finished payload tree to the JSON string sent as the request body.
     */
    private val gson = Gson()
    /**
     * Content type attached to every request body so the endpoint parses it as UTF-8 JSON.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Send a build failure notification with rich mrkdwn blocks.
     */
    fun sendBuildFailure(
        webhookUrl: String,
        jobName: String,
        buildNumber: Int,
        status: String,
        branch: String?,
        consoleLogTail: String?,
        consoleLogLines: Int,
        buildHistory: String? = null,
        stages: List<Map<String, Any?>> = emptyList(),
        jenkinsUrl: String? = null,
        testTotal: Int = 0,
        testPassed: Int = 0,
        testFailed: Int = 0,
        testSkipped: Int = 0,
        testChartUrl: String? = null
    ): Boolean {
        // Both the FAILURE branch and the fallback branch produce the same red, so only ABORTED
        // changes the attachment colour.
        val color = when (status) {
            "FAILURE" -> "#E01E5A"
            "ABORTED" -> "#808080"
            else -> "#E01E5A"
        }

        // Links are built only when a Jenkins base URL is given; with null, every derived URL
        // stays null and the fields fall back to plain text.
        val jobUrl = jenkinsUrl?.let { buildJobUrl(it, jobName) }
        // Appends the build number to the job URL, e.g. a job URL ending in job/app with build 12
        // gives a URL ending in job/app/12.
        val buildUrl = jobUrl?.let { "$it/$buildNumber" }
        // Slack link syntax <url|label> makes the job name clickable; without a URL the raw job
        // name is shown.
        val jobField = jobUrl?.let { "<$it|$jobName>" } ?: jobName
        val buildField = buildUrl?.let { "<$it|#$buildNumber>" } ?: "#$buildNumber"

        val payload = JsonObject().apply {
            addProperty("text", ":x: Build Failed: $jobName #$buildNumber")
            add("attachments", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("color", color)
                    // Plain-text summary carried with the attachment, built from the actual status
                    // string rather than the fixed "Failed" used in the top-level text.
                    addProperty("fallback", "Build $status: $jobName #$buildNumber")
                    // No footer is passed, so the returned array is header, field section, context
                    // block; the later removal of the last element therefore takes the context
                    // block.
                    add("blocks", buildBlocks(
                        header = ":x: Build $status",
                        fields = buildFieldsList(
                            "Job" to jobField,
                            "Build" to buildField,
                            "Status" to status,
                            "Branch" to (branch ?: "N/A")
                        )
                    ))
                })
            })
        }

        // Add extra sections to the attachment blocks
        val blocks = payload["attachments"].asJsonArray[0].asJsonObject.getAsJsonArray("blocks")

        // Remove the default context footer — we'll re-add it at the end
        val contextBlock = blocks.remove(blocks.size() - 1)

        // The divider and log section are added only when a log tail is supplied; an empty string
        // still produces an empty code block.
        if (consoleLogTail != null) {
            // Keeps only the last 2000 characters, so a 2500-character tail loses its first 500
            // characters. consoleLogLines only labels the heading and is not checked against the
            // text.
            val truncatedLogs = if (consoleLogTail.length > 2000) {
                consoleLogTail.takeLast(2000)
            } else {
                consoleLogTail
            }
            blocks.add(JsonObject().apply {
                addProperty("type", "divider")
            })
            blocks.add(JsonObject().apply {
                addProperty("type", "section")
                add("text", JsonObject().apply {
                    addProperty("type", "mrkdwn")
                    // Wraps the log in a triple-backtick code block so Slack shows it monospaced
                    // and does not apply mrkdwn formatting to it.
                    addProperty("text", "*Console Log (last $consoleLogLines lines):*\n```\n$truncatedLogs\n```")
                })
            })
        }

        // Stages block
        if (stages.isNotEmpty()) {
            // The stages section is appended without a preceding divider, unlike the log, test and
            // history sections.
            blocks.add(buildStagesBlock(stages))
        }

        // Test results block
        if (testTotal > 0) {
            // The testTotal > 0 guard also keeps buildTestResultsBlocks from dividing by zero.
            blocks.add(JsonObject().apply {
                addProperty("type", "divider")
            })
            // Adds one block, or two when a chart URL is given, in the order they are returned.
            for (block in buildTestResultsBlocks(testTotal, testPassed, testFailed, testSkipped, testChartUrl)) {
                blocks.add(block)
            }
        }

        // History text is inserted verbatim as mrkdwn, so the caller controls its formatting and
        // emoji.
        if (buildHistory != null) {
            blocks.add(JsonObject().apply {
                addProperty("type", "divider")
            })
            blocks.add(JsonObject().apply {
                addProperty("type", "section")
                add("text", JsonObject().apply {
                    addProperty("type", "mrkdwn")
                    addProperty("text", buildHistory)
                })
            })
        }

        // Re-add the context footer at the end
        blocks.add(contextBlock)

        // The result reflects only the HTTP outcome; any payload-building exception above is not
        // caught here and reaches the caller.
        return postWebhook(webhookUrl, payload)
    }

    /**
     * Build a Jenkins job URL from the base Jenkins URL and job name.
     * Converts "folder/job" to "{jenkinsUrl}job/folder/job/job" format.
     */
    private fun buildJobUrl(jenkinsUrl: String, jobName: String): String {
        val base = if (jenkinsUrl.endsWith("/")) jenkinsUrl else "$jenkinsUrl/"
        // Splits nested job names on "/" and joins the transformed segments with "/job/", so
        // "folder/app" becomes the path form folder/job/app.
        val jobPath = jobName.split("/").joinToString("/job/", transform = SlackNotifierBuildJobUrlJobPathClosure)
        // Prefixes the first "job/" segment, giving base + "job/folder/job/app" for the example
        // above.
        return "${base}job/$jobPath"
    }

    /**
     * Build a mrkdwn section listing the pipeline stages.
     */
    private fun buildStagesBlock(stages: List<Map<String, Any?>>): JsonObject {
        // Each stage map becomes one line through SlackNotifierBuildStagesBlockStageLinesClosure,
        // and the lines are joined with newlines under the heading.
        val stageLines = stages.joinToString("\n", transform = SlackNotifierBuildStagesBlockStageLinesClosure)

        return JsonObject().apply {
            addProperty("type", "section")
            add("text", JsonObject().apply {
                addProperty("type", "mrkdwn")
                addProperty("text", "*Pipeline Stages:*\n$stageLines")
            })
        }
    }

    /**
     * Build a mrkdwn section showing test results with percentage breakdown,
     * followed by a chart image when a chart URL is given.
     */
    private fun buildTestResultsBlocks(
        total: Int,
        passed: Int,
        failed: Int,
        skipped: Int,
        chartUrl: String? = null
    ): List<JsonObject> {
        // Integer division truncates each share, so with 167 tests, 142 passed gives 85%, 18
        // failed gives 10% and 7 skipped gives 4%; the three need not sum to 100. A total of 0
        // would throw ArithmeticException, which the callers avoid by checking total first.
        val passPct = (passed * 100) / total
        val failPct = (failed * 100) / total
        val skipPct = (skipped * 100) / total

        val textBlock = JsonObject().apply {
            addProperty("type", "section")
            add("text", JsonObject().apply {
                addProperty("type", "mrkdwn")
                addProperty("text", "*Test Results ($total tests):*\n" +
                        ":large_green_circle: *$passed passed* (${passPct}%)   " +
                        ":red_circle: *$failed failed* (${failPct}%)   " +
                        ":white_circle: *$skipped skipped* (${skipPct}%)")
            })
        }

        // Without a chart URL only the text section is returned, so callers get a list of one
        // block.
        if (chartUrl == null) {
            return listOf(textBlock)
        }

        // Slack fetches the image from chartUrl itself, so the URL must be reachable from Slack,
        // not only from Jenkins.
        val imageBlock = JsonObject().apply {
            addProperty("type", "image")
            addProperty("image_url", chartUrl)
            addProperty("alt_text", "Test results trend")
        }

        return listOf(textBlock, imageBlock)
    }

    /**
     * Send an agent offline notification.
     */
    fun sendAgentOffline(webhookUrl: String, agentName: String): Boolean {
        // Same payload shape as the build senders, but the footer text is passed to buildBlocks
        // and no blocks are added afterwards.
        val payload = JsonObject().apply {
            addProperty("text", ":warning: Agent Offline: $agentName")
            add("attachments", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("color", "#FFA500")
                    addProperty("fallback", "Agent offline: $agentName")
                    // With a footer, the block order is header, fields, divider, footer section,
                    // context.
                    add("blocks", buildBlocks(
                        header = ":warning: Agent Offline",
                        fields = buildFieldsList(
                            "Agent" to agentName,
                            "Status" to "OFFLINE"
                        ),
                        footer = "The agent has stopped responding and is no longer available for builds."
                    ))
                })
            })
        }

        // Returns false for a blank webhook, a non-success response or any exception during
        // sending.
        return postWebhook(webhookUrl, payload)
    }

    /**
     * Send a build unstable notification with rich mrkdwn blocks.
     */
    fun sendBuildUnstable(
        webhookUrl: String,
        jobName: String,
        buildNumber: Int,
        branch: String?,
        consoleLogTail: String? = null,
        consoleLogLines: Int = 0,
        buildHistory: String? = null,
        stages: List<Map<String, Any?>> = emptyList(),
        jenkinsUrl: String? = null,
        testTotal: Int = 0,
        testPassed: Int = 0,
        testFailed: Int = 0,
        testSkipped: Int = 0,
        testChartUrl: String? = null
    ): Boolean {
        // Fixed amber colour; this method takes no status parameter and always reports UNSTABLE.
        val color = "#ECB22E"

        // Same link derivation as sendBuildFailure: clickable job and build fields only when
        // jenkinsUrl is non-null.
        val jobUrl = jenkinsUrl?.let { buildJobUrl(it, jobName) }
        val buildUrl = jobUrl?.let { "$it/$buildNumber" }
        val jobField = jobUrl?.let { "<$it|$jobName>" } ?: jobName
        val buildField = buildUrl?.let { "<$it|#$buildNumber>" } ?: "#$buildNumber"

        val payload = JsonObject().apply {
            addProperty("text", ":large_orange_diamond: Build Unstable: $jobName #$buildNumber")
            add("attachments", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("color", color)
                    addProperty("fallback", "Build UNSTABLE: $jobName #$buildNumber")
                    add("blocks", buildBlocks(
                        header = ":large_orange_diamond: Build Unstable",
                        fields = buildFieldsList(
                            "Job" to jobField,
                            "Build" to buildField,
                            "Status" to "UNSTABLE",
                            "Branch" to (branch ?: "N/A")
                        ),
                        footer = "Some tests may have failed. Check the build report for details."
                    ))
                })
            })
        }

        // The array is rearranged only when at least one extra section will be added; otherwise
        // the context block is already last. These four conditions match the four appends below.
        if (consoleLogTail != null || stages.isNotEmpty() || testTotal > 0 || buildHistory != null) {
            // Because a footer was passed, the array here holds header, fields, divider, footer,
            // context before the context block is popped.
            val blocks = payload["attachments"].asJsonArray[0].asJsonObject.getAsJsonArray("blocks")

            // Remove the default context footer — we'll re-add it at the end
            val contextBlock = blocks.remove(blocks.size() - 1)

            // Extra sections land after the unstable footer text and before the context line.
            if (consoleLogTail != null) {
                val truncatedLogs = if (consoleLogTail.length > 2000) {
                    consoleLogTail.takeLast(2000)
                } else {
                    consoleLogTail
                }
                blocks.add(JsonObject().apply {
                    addProperty("type", "divider")
                })
                blocks.add(JsonObject().apply {
                    addProperty("type", "section")
                    add("text", JsonObject().apply {
                        addProperty("type", "mrkdwn")
                        addProperty("text", "*Console Log (last $consoleLogLines lines):*\n```\n$truncatedLogs\n```")
                    })
                })
            }

            // Stages block
            if (stages.isNotEmpty()) {
                blocks.add(buildStagesBlock(stages))
            }

            // Test results block
            if (testTotal > 0) {
                blocks.add(JsonObject().apply {
                    addProperty("type", "divider")
                })
                // The enclosing testTotal > 0 check guards the percentage division.
                for (block in buildTestResultsBlocks(testTotal, testPassed, testFailed, testSkipped, testChartUrl)) {
                    blocks.add(block)
                }
            }

            if (buildHistory != null) {
                blocks.add(JsonObject().apply {
                    addProperty("type", "divider")
                })
                blocks.add(JsonObject().apply {
                    addProperty("type", "section")
                    add("text", JsonObject().apply {
                        addProperty("type", "mrkdwn")
                        addProperty("text", buildHistory)
                    })
                })
            }

            // Re-add the context footer at the end
            blocks.add(contextBlock)
        }

        // Sends the payload whether or not it was extended above.
        return postWebhook(webhookUrl, payload)
    }

    /**
     * Send a queue depth alert notification.
     */
    fun sendQueueHigh(webhookUrl: String, queueDepth: Int, threshold: Int): Boolean {
        // The threshold is only displayed; no comparison between depth and threshold happens here.
        val payload = JsonObject().apply {
            addProperty("text", ":hourglass_flowing_sand: Queue Alert: $queueDepth items (threshold: $threshold)")
            add("attachments", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("color", "#E01E5A")
                    addProperty("fallback", "Queue depth $queueDepth exceeds threshold $threshold")
                    add("blocks", buildBlocks(
                        header = ":hourglass_flowing_sand: Queue Depth Alert",
                        fields = buildFieldsList(
                            "Queue Depth" to queueDepth.toString(),
                            "Threshold" to threshold.toString()
                        ),
                        footer = "The Jenkins build queue has exceeded the configured threshold. Consider adding more agents or investigating stuck builds."
                    ))
                })
            })
        }

        return postWebhook(webhookUrl, payload)
    }

    /**
     * Send a test notification using sample data in the same format as a real
     * build failure.
     */
    fun sendTestMessage(webhookUrl: String): Boolean {
        // trimIndent removes the common leading indentation so the sample log lines start at
        // column zero inside the code block.
        val sampleLog = """
            [Pipeline] stage (Build)
            [Pipeline] sh
            + mvn clean package -DskipTests=false
            [INFO] BUILD FAILURE
            [ERROR] Failed to execute goal org.apache.maven.plugins:maven-compiler-plugin:3.11.0:compile
            [ERROR] /src/main/java/com/example/PaymentService.java:[42,17] error: cannot find symbol
            [ERROR]   symbol:   method processRefund(Order)
            [ERROR]   location: class PaymentGateway
            [ERROR] -> [Help 1]
            [Pipeline] error
        """.trimIndent()

        // Ready-made history string showing a row of pass and fail emoji plus a summary line, in
        // the same form a caller would pass as buildHistory.
        val sampleHistory = ":large_green_circle: :large_green_circle: :large_green_circle: :red_circle: :large_green_circle: :large_green_circle: :red_circle: :large_green_circle: :red_circle: :red_circle:\n_7 passed, 3 failed — 70% success rate_"

        // Use the same structure as sendBuildFailure
        val payload = JsonObject().apply {
            // Mirrors sendBuildFailure's top-level text but with fixed sample job and build
            // values.
            addProperty("text", ":x: Build Failed: payment-service/main #247")
            add("attachments", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("color", "#E01E5A")
                    addProperty("fallback", "Build FAILURE: payment-service/main #247")
                    add("blocks", buildBlocks(
                        header = ":x: Build FAILURE",
                        fields = buildFieldsList(
                            "Job" to "payment-service/main",
                            "Build" to "#247",
                            "Status" to "FAILURE",
                            "Branch" to "main",
                            "Duration" to "3m 42s",
                            "Triggered By" to "Push by j.smith"
                        )
                    ))
                })
            })
        }

        // Reaches into the attachment just built to append blocks; this relies on the attachment
        // being element 0 and holding a "blocks" array.
        val blocks = payload["attachments"].asJsonArray[0].asJsonObject.getAsJsonArray("blocks")
        // Pops the timestamp context block so it can be re-added as the final block.
        val contextBlock = blocks.remove(blocks.size() - 1)

        blocks.add(JsonObject().apply { addProperty("type", "divider") })
        blocks.add(JsonObject().apply {
            addProperty("type", "section")
            add("text", JsonObject().apply {
                addProperty("type", "mrkdwn")
                addProperty("text", "*Console Log (last 10 lines):*\n```\n$sampleLog\n```")
            })
        })

        blocks.add(JsonObject().apply { addProperty("type", "divider") })
        // No chart URL is passed, so only the text section is added; the counts give 85%, 10% and
        // 4%.
        for (block in buildTestResultsBlocks(167, 142, 18, 7)) {
            blocks.add(block)
        }

        blocks.add(JsonObject().apply { addProperty("type", "divider") })
        blocks.add(JsonObject().apply {
            addProperty("type", "section")
            add("text", JsonObject().apply {
                addProperty("type", "mrkdwn")
                addProperty("text", "*Recent Build History (last 10):*\n$sampleHistory")
            })
        })

        // This extra context note is unique to the test message and sits just above the re-added
        // timestamp footer.
        blocks.add(JsonObject().apply { addProperty("type", "divider") })
        blocks.add(JsonObject().apply {
            addProperty("type", "context")
            add("elements", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("type", "mrkdwn")
                    addProperty("text", ":test_tube: *This is a test notification* — your Slack webhook is working correctly!")
                })
            })
        })

        // Restores the context block popped earlier so the timestamp footer is the last block, as
        // in the real failure message.
        blocks.add(contextBlock)

        return postWebhook(webhookUrl, payload)
    }

    /**
     * Shut down the HTTP client's dispatcher thread pool and evict idle connections.
     */
    fun shutdown() {
        // Errors during shutdown are logged at FINE and swallowed, so shutdown never throws.
        try {
            // Stops the dispatcher's executor from accepting new asynchronous work; the client
            // object itself stays referenced by this notifier.
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        } catch (e: Exception) {
            // FINE level keeps shutdown noise out of normal logs.
            LOGGER.log(Level.FINE, "[Build Butler Local] Error shutting down SlackNotifier HTTP client", e)
        }
    }

    /**
     * Shared exit point for every send method: it validates the URL, adds the sender identity,
     * posts synchronously and maps the outcome to a Boolean.
     */
    private fun postWebhook(webhookUrl: String, payload: JsonObject): Boolean {
        // A blank URL is rejected before any network work, and the payload is left unmodified.
        if (webhookUrl.isBlank()) {
            LOGGER.warning("[Build Butler Local] Slack webhook URL is blank, skipping notification")
            return false
        }

        // Mutates the caller's payload by adding the display name and icon, so sending the same
        // object twice only overwrites these two properties.
        payload.addProperty("username", "Build Butler")
        payload.addProperty("icon_url", "https://assets.example/notifier-logo.png")

        return try {
            // Request building sits inside the try, so a malformed webhook URL rejected by the
            // builder is caught and returns false.
            val requestBody = gson.toJson(payload).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url(webhookUrl)
                .post(requestBody)
                .build()

            // execute blocks the calling thread until the response arrives or times out; use
            // closes the response and releases the connection on every path.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    LOGGER.fine("[Build Butler Local] Slack notification sent successfully")
                    true
                } else {
                    // Caps the logged body at 500 characters so a large error page does not flood
                    // the log.
                    val responseBody = response.body?.string()?.take(500)
                    LOGGER.warning("[Build Butler Local] Slack webhook returned ${response.code}: $responseBody")
                    false
                }
            }
        } catch (e: Exception) {
            // Covers network errors, timeouts and invalid URLs alike; the full exception is logged
            // and the method returns false.
            LOGGER.log(Level.WARNING, "[Build Butler Local] Failed to send Slack notification", e)
            false
        }
    }

    /**
     * Always ends with a context block, so callers may remove the last element to get that footer.
     */
    private fun buildBlocks(header: String, fields: List<Pair<String, String>>, footer: String? = null): JsonArray {
        val blocks = JsonArray()

        // The header uses plain_text with emoji enabled, so emoji codes in the header text render
        // as emoji.
        blocks.add(JsonObject().apply {
            addProperty("type", "header")
            add("text", JsonObject().apply {
                addProperty("type", "plain_text")
                addProperty("text", header)
                addProperty("emoji", true)
            })
        })

        // An empty field list omits the section entirely, leaving header and context only.
        if (fields.isNotEmpty()) {
            blocks.add(JsonObject().apply {
                addProperty("type", "section")
                add("fields", JsonArray().apply {
                    fields.forEach { (label, value) ->
                        add(JsonObject().apply {
                            addProperty("type", "mrkdwn")
                            // Each field shows a bold label above its value, e.g. "*Job:*"
                            // followed by the job name or link on the next line.
                            addProperty("text", "*$label:*\n$value")
                        })
                    }
                })
            })
        }

        // A footer adds a divider and a mrkdwn section before the context block.
        if (footer != null) {
            blocks.add(JsonObject().apply {
                addProperty("type", "divider")
            })
            blocks.add(JsonObject().apply {
                addProperty("type", "section")
                add("text", JsonObject().apply {
                    addProperty("type", "mrkdwn")
                    addProperty("text", footer)
                })
            })
        }

        // The closing context block that the build senders pop and re-append after their extra
        // sections.
        blocks.add(JsonObject().apply {
            addProperty("type", "context")
            add("elements", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("type", "mrkdwn")
                    // Instant.now() is taken when the blocks are built, so the footer shows the
                    // payload build time in ISO-8601 UTC.
                    addProperty("text", "Build Butler Local | ${Instant.now()}")
                })
            })
        })

        return blocks
    }

    /**
     * Copies the vararg pairs into a List in call order, which fixes the order of the fields in
     * the section.
     */
    private fun buildFieldsList(vararg pairs: Pair<String, String>): List<Pair<String, String>> {
        return pairs.toList()
    }

    companion object {
        /**
         * Logger named after this class; every message here also carries a "[Build Butler Local]"
         * prefix for filtering.
         */
        private val LOGGER = Logger.getLogger(SlackNotifier::class.java.name)
    }
}
