package io.jenkins.plugins.buildbutler.license

import com.google.gson.Gson

import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Manages license validation against the Build Butler license server.
 *
 * The license state is cached in-memory AND persisted to config so it
 * survives Jenkins restarts. On startup, the cached state is loaded immediately
 * (bridging the gap until the first network check completes). The state is
 * revalidated every 24 hours and supports a 7-day offline grace period.
 */
object LicenseManager {

    private val LOGGER = Logger.getLogger(LicenseManager::class.java.name)
    private val GSON = Gson()
    /**
     * checkNow overrides this with the buildbutler.license.url system property when it is set.
     */
    private const val LICENSE_SERVER = "https://validation.example"

    /** How often the license is re-checked against the license server. */
    private const val CACHE_TTL_MS = 24L * 60 * 60 * 1000

    /** Maximum offline grace period after last successful check. */
    private const val OFFLINE_GRACE_MS = 7L * 24 * 60 * 60 * 1000

    /**
     * One call can block for up to about 10 s to connect plus 15 s to read, and initialize waits
     * for it on startup.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Daemon thread, so the pending 24-hour task does not keep the JVM alive.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "buildbutler-license-check").apply { isDaemon = true }
    }

    /**
     * Volatile because these fields are written on the scheduler thread and read from request
     * threads.
     */
    @Volatile
    private var scheduledTask: ScheduledFuture<*>? = null

    @Volatile
    private var cachedState: LicenseState? = null

    data class LicenseState(
        val valid: Boolean,
        val tier: String,
        val expiresAt: String?,
        val licensedTo: String,
        val message: String,
        val checkedAt: Long // epoch millis
    )

    /** Returns the current cached license state, or null if no validation has occurred yet. */
    fun getCachedState(): LicenseState? = cachedState

    /** Returns true if the license is currently valid. */
    fun isValid(): Boolean = cachedState?.valid ?: false

    /**
     * Performs an initial check and sets up a periodic revalidation schedule.
     */
    fun initialize(licenseKey: String, instanceId: String) {
        // A blank key sets an invalid state without restoring from config, contacting the server
        // or scheduling checks.
        if (licenseKey.isBlank()) {
            cachedState = LicenseState(
                valid = false,
                tier = "unknown",
                expiresAt = null,
                licensedTo = "",
                message = "No license configured",
                checkedAt = System.currentTimeMillis()
            )
            return
        }

        // Restore from persisted config so a cached state is available
        // immediately, before the first network check completes.
        restoreFromConfig()

        // Runs synchronously, so initialize returns only after this first check or its fallback.
        try {
            val state = checkNow(licenseKey, instanceId)
            LOGGER.info("[Build Butler] License check: valid=${state.valid}, tier=${state.tier}, message=${state.message}")
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "[Build Butler] License check failed on startup", e)
        }

        // Schedule periodic revalidation
        scheduledTask?.cancel(false)
        // Any earlier task is cancelled without interruption, so repeated initialize calls leave a
        // single schedule. The first delay is a full 24 hours (86,400,000 ms) because startup
        // already checked, and each later run starts 24 hours after the previous one ends.
        scheduledTask = scheduler.scheduleWithFixedDelay({
            try {
                checkNow(licenseKey, instanceId)
            } catch (e: Exception) {
                LOGGER.log(Level.WARNING, "[Build Butler] Scheduled license check failed", e)
            }
        }, CACHE_TTL_MS, CACHE_TTL_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Perform a license validation check against the remote server.
     * Falls back to cached state on network failure if within the offline grace period.
     * Persists successful results and the invalid state after the grace period to config.
     */
    fun checkNow(licenseKey: String, instanceId: String): LicenseState {
        return try {
            val payload = GSON.toJson(mapOf(
                "licenseKey" to licenseKey,
                "instanceId" to instanceId
            ))

            val request = Request.Builder()
                .url("${System.getProperty("buildbutler.license.url", LICENSE_SERVER)}/api/v1/validate")
                .post(payload.toRequestBody("application/json".toMediaType()))
                .build()

            // use closes the response. A missing body becomes "{}", which yields valid=false with
            // "Unknown status".
            val responseBody = httpClient.newCall(request).execute().use { response ->
                response.body?.string() ?: "{}"
            }

            // Gson returns null for an empty body, so the cast throws. That case, and any
            // non-object body, goes to the catch branch like a network failure.
            @Suppress("UNCHECKED_CAST")
            val json = GSON.fromJson(responseBody, Map::class.java) as Map<String, Any?>

            // A missing or wrongly typed field falls back to its default, so only a JSON true
            // makes the license valid.
            val state = LicenseState(
                valid = json["valid"] as? Boolean ?: false,
                tier = json["tier"] as? String ?: "unknown",
                expiresAt = json["expiresAt"] as? String,
                licensedTo = json["licensedTo"] as? String ?: "",
                message = json["message"] as? String ?: "Unknown status",
                checkedAt = System.currentTimeMillis()
            )

            // The in-memory state is set first, so a failed persist still leaves it in effect.
            cachedState = state
            persistToConfig(state)
            state

        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "[Build Butler] License server unreachable: ${e.message}")

            // Use cached state if within offline grace period
            val cached = cachedState
            // Grace is counted from the last stored checkedAt, which a returned cached state does
            // not refresh. With the last check 3 days ago, the cached state is returned; at 8
            // days, the invalid state below replaces it.
            if (cached != null && System.currentTimeMillis() - cached.checkedAt < OFFLINE_GRACE_MS) {
                LOGGER.info("[Build Butler] Using cached license state (offline grace period)")
                cached
            } else {
                // Keeps the earlier tier, expiry and holder for display. checkedAt is now, so
                // later failures within 7 days return this invalid state.
                val offlineState = LicenseState(
                    valid = false,
                    tier = cached?.tier ?: "unknown",
                    expiresAt = cached?.expiresAt,
                    licensedTo = cached?.licensedTo ?: "",
                    message = "License server unreachable and offline grace period exceeded",
                    checkedAt = System.currentTimeMillis()
                )
                cachedState = offlineState
                persistToConfig(offlineState)
                offlineState
            }
        }
    }

    /**
     * Shut down the scheduler.
     */
    fun shutdown() {
        // The scheduler cannot be restarted, so initialize after shutdown would have
        // scheduleWithFixedDelay reject the task.
        scheduledTask?.cancel(false)
        scheduler.shutdown()
    }

    /**
     * Restore the in-memory cache from the persisted config fields.
     * Only restores if a previous check was recorded (checkedAt > 0).
     */
    private fun restoreFromConfig() {
        try {
            val config = BuildButlerLocalConfiguration.get()
            // checkedAt of 0 or less means nothing was persisted, so cachedState is left as it
            // was.
            if (config.licenseCachedCheckedAt > 0) {
                cachedState = LicenseState(
                    valid = config.licenseCachedValid,
                    tier = config.licenseCachedTier,
                    expiresAt = config.licenseCachedExpiresAt.ifBlank { null },
                    licensedTo = config.licenseCachedLicensedTo,
                    message = config.licenseCachedMessage,
                    checkedAt = config.licenseCachedCheckedAt
                )
            }
        } catch (e: Exception) {
            // Failures are logged only at FINE; startup continues with whatever state is cached.
            LOGGER.log(Level.FINE, "[Build Butler] Could not restore license cache from config", e)
        }
    }

    /**
     * Persist a license state to the config fields so it survives restarts.
     */
    private fun persistToConfig(state: LicenseState) {
        try {
            val config = BuildButlerLocalConfiguration.get()
            config.updateLicenseCache(state)
            config.save()
        } catch (e: Exception) {
            // The in-memory state stays in effect even if saving fails, but it will not survive a
            // restart.
            LOGGER.log(Level.FINE, "[Build Butler] Could not persist license cache to config", e)
        }
    }
}
