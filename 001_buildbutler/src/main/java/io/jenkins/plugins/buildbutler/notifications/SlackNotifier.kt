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
 * Sends real-time Slack notifications via Incoming Webhooks when builds
 * fail, go unstable, when agents go offline, or when the queue grows too deep.
 *
 * Uses Slack Block Kit for rich formatted messages.
 */
class SlackNotifier {

    companion object {
        private val LOGGER = Logger.getLogger(SlackNotifier::class.java.name)
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Send a build failure notification to Slack.
     */
    fun sendBuildFailure(
        webhookUrl: String,
        jobName: String,
        buildNumber: Int,
        status: String,
        branch: String?,
        consoleLogTail: String?,
        consoleLogLines: Int,
        buildHistory: String? = null
    ): Boolean {
        val color = when (status) {
            "FAILURE" -> "#E01E5A"
            "ABORTED" -> "#808080"
            else -> "#E01E5A"
        }
        val emoji = ":x:"

        val payload = JsonObject().apply {
            addProperty("text", "$emoji Build Failed: $jobName #$buildNumber")
            add("attachments", com.google.gson.JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("color", color)
                    addProperty("fallback", "Build $status: $jobName #$buildNumber")
                    add("blocks", buildBlocks(
                        header = "$emoji Build $status",
                        fields = buildFieldsList(
                            "Job" to jobName,
                            "Build" to "#$buildNumber",
                            "Status" to status,
                            "Branch" to (branch ?: "N/A")
                        ),
                        footer = null
                    ))
                })
            })
        }

        // Insert console log section before the final context block
        val payloadObj = payload.asJsonObject
        val blocks = payloadObj
            .getAsJsonArray("attachments")[0].asJsonObject
            .getAsJsonArray("blocks")

        // Remove the last context block temporarily
        val contextBlock = blocks.remove(blocks.size() - 1)

        // Add console log if present
        if (consoleLogTail != null) {
            val truncated = if (consoleLogTail.length > 2000) {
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
                    addProperty("text", "*Console Log (last ${consoleLogLines} lines):*\n```\n${truncated}\n```")
                })
            })
        }

        // Add build history grid if present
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

        // Re-add context block at the end
        blocks.add(contextBlock)

        return postWebhook(webhookUrl, payload)
    }

    /**
     * Send an agent offline notification to Slack.
     */
    fun sendAgentOffline(webhookUrl: String, agentName: String): Boolean {
        val payload = JsonObject().apply {
            addProperty("text", ":warning: Agent Offline: $agentName")
            add("attachments", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("color", "#FFA500")
                    addProperty("fallback", "Agent offline: $agentName")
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

        return postWebhook(webhookUrl, payload)
    }

    /**
     * Send a build unstable notification to Slack.
     */
    fun sendBuildUnstable(
        webhookUrl: String,
        jobName: String,
        buildNumber: Int,
        branch: String?,
        buildHistory: String? = null
    ): Boolean {
        val payload = JsonObject().apply {
            addProperty("text", ":large_orange_diamond: Build Unstable: $jobName #$buildNumber")
            add("attachments", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("color", "#ECB22E")
                    addProperty("fallback", "Build UNSTABLE: $jobName #$buildNumber")
                    add("blocks", buildBlocks(
                        header = ":large_orange_diamond: Build Unstable",
                        fields = buildFieldsList(
                            "Job" to jobName,
                            "Build" to "#$buildNumber",
                            "Status" to "UNSTABLE",
                            "Branch" to (branch ?: "N/A")
                        ),
                        footer = "Some tests may have failed. Check the build report for details."
                    ))
                })
            })
        }

        // Insert build history before the context block if present
        if (buildHistory != null) {
            val payloadObj = payload.asJsonObject
            val blocks = payloadObj
                .getAsJsonArray("attachments")[0].asJsonObject
                .getAsJsonArray("blocks")
            val contextBlock = blocks.remove(blocks.size() - 1)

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

            blocks.add(contextBlock)
        }

        return postWebhook(webhookUrl, payload)
    }

    /**
     * Send a queue depth alert to Slack.
     */
    fun sendQueueHigh(webhookUrl: String, queueDepth: Int, threshold: Int): Boolean {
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
     * Send a test notification to verify the webhook URL works.
     * Includes a realistic failure notification with console log,
     * build history grid, and a test results grid.
     */
    fun sendTestMessage(webhookUrl: String): Boolean {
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

        val buildHistory = ":large_green_circle: :large_green_circle: :large_green_circle: :red_circle: :large_green_circle: :large_green_circle: :red_circle: :large_green_circle: :red_circle: :red_circle:"

        val payload = JsonObject().apply {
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
                        ),
                        footer = null
                    ))
                })
            })
        }

        // Insert console log, build history, and test results before the context block
        val payloadObj = payload.asJsonObject
        val blocks = payloadObj
            .getAsJsonArray("attachments")[0].asJsonObject
            .getAsJsonArray("blocks")
        val contextBlock = blocks.remove(blocks.size() - 1)

        // Console log section
        blocks.add(JsonObject().apply { addProperty("type", "divider") })
        blocks.add(JsonObject().apply {
            addProperty("type", "section")
            add("text", JsonObject().apply {
                addProperty("type", "mrkdwn")
                addProperty("text", "*Console Log (last 10 lines):*\n```\n${sampleLog}\n```")
            })
        })

        // Build history grid
        blocks.add(JsonObject().apply { addProperty("type", "divider") })
        blocks.add(JsonObject().apply {
            addProperty("type", "section")
            add("text", JsonObject().apply {
                addProperty("type", "mrkdwn")
                addProperty("text", "*Recent Build History (last 10):*\n" +
                    "$buildHistory\n" +
                    "_7 passed, 3 failed — 70% success rate_")
            })
        })

        // Test results grid - visual bar chart using Unicode blocks
        val passed = 142; val failed = 18; val skipped = 7; val total = passed + failed + skipped
        val barLen = 20
        val passBlocks = (passed.toDouble() / total * barLen).toInt()
        val failBlocks = (failed.toDouble() / total * barLen).toInt()
        val skipBlocks = barLen - passBlocks - failBlocks

        // Use a single code-formatted line to guarantee fixed-width alignment
        val passBar = "\u2588".repeat(passBlocks)   // █
        val failBar = "\u2588".repeat(failBlocks)    // █
        val skipBar = "\u2591".repeat(skipBlocks)    // ░

        blocks.add(JsonObject().apply { addProperty("type", "divider") })
        blocks.add(JsonObject().apply {
            addProperty("type", "section")
            add("text", JsonObject().apply {
                addProperty("type", "mrkdwn")
                addProperty("text", "*Test Results (${total} tests):*\n" +
                    "`${passBar}${failBar}${skipBar}`\n" +
                    ":large_green_circle: *${passed} passed* (${passed * 100 / total}%)   " +
                    ":red_circle: *${failed} failed* (${failed * 100 / total}%)   " +
                    ":white_circle: *${skipped} skipped* (${skipped * 100 / total}%)")
            })
        })

        // Test notice, then re-add context block at the end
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
        blocks.add(contextBlock)

        return postWebhook(webhookUrl, payload)
    }

    fun shutdown() {
        try {
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Error shutting down SlackNotifier HTTP client", e)
        }
    }

    /**
     * Post a payload to a Slack webhook URL.
     */
    private fun postWebhook(webhookUrl: String, payload: JsonObject): Boolean {
        if (webhookUrl.isBlank()) {
            LOGGER.warning("[Build Butler Local] Slack webhook URL is blank, skipping notification")
            return false
        }

        return try {
            val body = gson.toJson(payload).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url(webhookUrl)
                .post(body)
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    LOGGER.fine("[Build Butler Local] Slack notification sent successfully")
                    true
                } else {
                    LOGGER.warning("[Build Butler Local] Slack webhook returned ${response.code}: ${response.body?.string()?.take(500)}")
                    false
                }
            }
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Failed to send Slack notification", e)
            false
        }
    }

    /**
     * Build the Slack Block Kit blocks with the standard structure.
     */
    private fun buildBlocks(
        header: String,
        fields: List<Pair<String, String>>,
        footer: String? = null
    ): JsonArray {
        val blocks = JsonArray()

        // Header block
        blocks.add(JsonObject().apply {
            addProperty("type", "header")
            add("text", JsonObject().apply {
                addProperty("type", "plain_text")
                addProperty("text", header)
                addProperty("emoji", true)
            })
        })

        // Fields section
        if (fields.isNotEmpty()) {
            blocks.add(JsonObject().apply {
                addProperty("type", "section")
                add("fields", JsonArray().apply {
                    for ((label, value) in fields) {
                        add(JsonObject().apply {
                            addProperty("type", "mrkdwn")
                            addProperty("text", "*$label:*\n$value")
                        })
                    }
                })
            })
        }

        // Footer section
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

        // Context block
        blocks.add(JsonObject().apply {
            addProperty("type", "context")
            add("elements", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("type", "mrkdwn")
                    addProperty("text", "Build Butler Local | ${Instant.now()}")
                })
            })
        })

        return blocks
    }

    /**
     * Build a list of key-value field pairs.
     */
    private fun buildFieldsList(vararg pairs: Pair<String, String>): List<Pair<String, String>> {
        return pairs.toList()
    }
}
