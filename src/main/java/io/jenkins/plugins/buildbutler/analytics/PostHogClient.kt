package io.jenkins.plugins.buildbutler.analytics

import com.google.gson.Gson

import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration

import java.time.Instant
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Usage analytics (opt-out). While analytics is enabled in the configuration, events are queued with
 * distinct_id = the configuration's analyticsId and posted in batches to PostHog's capture API.
 *
 * The host and project key come from the system properties `buildbutler.posthog.host` and
 * `buildbutler.posthog.key`. A failure is logged at FINE and never reaches the caller.
 */
object PostHogClient {

    /**
     * Every failure in this object is logged at FINE, which is below the WARNING cut-off in
     * PostHogLogDrain. So analytics errors are never fed back into the analytics queue.
     */
    private val LOGGER = Logger.getLogger(PostHogClient::class.java.name)
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private const val BATCH_SIZE = 50
    private const val FLUSH_INTERVAL_SECONDS = 30L

    /**
     * Events wait here until a flush. Nothing caps the queue's length.
     */
    private val queue = ConcurrentLinkedQueue<Map<String, Any?>>()
    private val gson = Gson()
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    @Volatile
    private var scheduler: ScheduledExecutorService? = null

    /**
     * A second or later call returns at once while a scheduler exists, so only one timer thread
     * ever flushes.
     */
    @Synchronized
    fun start() {
        if (scheduler != null) return
        // The daemon thread does not keep the JVM alive. With a fixed delay, the next flush is 30
        // s after the previous one ends, so slow posts never overlap.
        scheduler = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "buildbutler-local-posthog").apply { isDaemon = true }
        }.also { it.scheduleWithFixedDelay(::flush, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS) }
    }

    /** Stops the timer and sends what is still queued. */
    @Synchronized
    fun shutdown() {
        // This method and flush lock the same object. A flush already running on the timer thread
        // therefore finishes before the timer is stopped and the final flush runs here.
        scheduler?.shutdownNow()
        scheduler = null
        flush()
    }

    /**
     * This never throws to the caller. The enabled flag is read on every call, so turning
     * analytics off drops new events at once.
     */
    fun capture(event: String, properties: Map<String, Any?> = emptyMap()) {
        try {
            val config = BuildButlerLocalConfiguration.get()
            if (!config.analyticsEnabled) return
            queue.add(
                mapOf(
                    "event" to event,
                    "distinct_id" to config.analyticsId,
                    "properties" to properties,
                    "timestamp" to Instant.now().toString()
                )
            )
            // Reaching 50 events hands a flush to the timer thread. Before start or after shutdown
            // the scheduler is null, and the event waits for a later flush.
            if (queue.size >= BATCH_SIZE) scheduler?.execute(::flush)
        } catch (e: Throwable) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Could not queue analytics event $event", e)
        }
    }

    @Synchronized
    private fun flush() {
        // The host is read on every flush, so a changed property applies without a restart. The
        // trailing slash is trimmed so the batch path gets a single separator.
        val host = System.getProperty("buildbutler.posthog.host", "https://us.i.posthog.com").trimEnd('/')
        val apiKey = System.getProperty("buildbutler.posthog.key", "")
        while (queue.isNotEmpty()) {
            // Each request carries at most 50 events, for example 120 queued events go out as 50,
            // 50 and 20.
            val batch = generateSequence { queue.poll() }.take(BATCH_SIZE).toList()
            val body = gson.toJson(mapOf("api_key" to apiKey, "batch" to batch))
            try {
                val request = Request.Builder().url("$host/batch/").post(body.toRequestBody(JSON)).build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        LOGGER.fine("[Build Butler Local] Analytics batch refused: HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                LOGGER.log(Level.FINE, "[Build Butler Local] Analytics batch failed", e)
                // A transport failure ends this round, and events still queued wait for the next
                // tick. A refused HTTP status only logs and moves on to the next batch.
                return
            }
        }
    }
}
