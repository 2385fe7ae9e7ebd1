package io.jenkins.plugins.buildbutler.license

import hudson.model.AdministrativeMonitor

import java.time.Duration
import java.time.Instant

/**
 * Displays a banner on Jenkins pages when the Build Butler license is
 * invalid, expired, or within 30 days of expiry.
 */
open class LicenseAdminMonitor : AdministrativeMonitor() {

    override fun getDisplayName(): String = "Build Butler License Monitor"

    /**
     * The monitor is activated (banner shown) when the license is invalid or
     * expires within 30 days.
     */
    override fun isActivated(): Boolean {
        // Before any check has stored a state, the banner is shown.
        val state = LicenseManager.getCachedState() ?: return true
        if (!state.valid) return true
        // A valid license with no expiry never shows the banner.
        val expiresAt = state.expiresAt ?: return false
        // 30 × 86,400 = 2,592,000 seconds. If Instant.parse rejects the expiry (for example, a
        // date with no time and zone), no banner is shown.
        return try {
            val expiry = Instant.parse(expiresAt)
            val thirtyDaysFromNow = Instant.now().plusSeconds(30L * 86_400L)
            expiry.isBefore(thirtyDaysFromNow)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Also true when no state has been stored yet.
     */
    val isLicenseInvalid: Boolean
        get() = LicenseManager.getCachedState()?.valid != true

    val bannerMessage: String
        get() {
            val state = LicenseManager.getCachedState()
                ?: return "No license configured. Enter your license key in Manage Jenkins → Configure System."
            if (!state.valid) return state.message
            // An empty message is returned when there is no expiry or it cannot be parsed.
            val expiresAt = state.expiresAt ?: return ""
            return try {
                val expiry = Instant.parse(expiresAt)
                // toDays truncates: 36 hours left gives 1, which prints "1 day", while 0 prints "0
                // days".
                val daysLeft = Duration.between(Instant.now(), expiry).toDays()
                "Your Build Butler license expires in $daysLeft day${if (daysLeft != 1L) "s" else ""}."
            } catch (e: Exception) {
                ""
            }
        }
}
