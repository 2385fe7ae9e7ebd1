package io.jenkins.plugins.buildbutler.license

import hudson.util.FormValidation.Kind
import io.jenkins.plugins.buildbutler.BuildButlerConfigExtension
import io.jenkins.plugins.buildbutler.MetricsDailyReporterExtension
import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.TestHost.sql
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.LicenseStub
import java.time.Instant

class LicenseTest {
    private val server = LicenseStub().also {
        System.setProperty("buildbutler.license.url", it.url)
        System.setProperty("buildbutler.metrics.url", it.url)
    }

    @AfterEach
    fun stop() = server.close()

    @Test
    fun `activation is refused by the licence server, and the key and refusal are kept across a restart`() {
        val config = TestHost.configure()

        val result = config.doActivateLicense("BB-TEST-KEY")

        assertEquals(Kind.ERROR, result.kind)
        assertEquals("License key is not valid", result.message)
        assertFalse(LicenseManager.isValid())
        assertEquals(config.analyticsId, server.validations.single()["instanceId"].asString)
        val restarted = BuildButlerConfigExtension()
        assertEquals("BB-TEST-KEY", restarted.getLicenseKeyValue())
        assertFalse(restarted.licenseCachedValid)
        assertEquals("License key is not valid", restarted.licenseCachedMessage)

        server.close()
        LicenseManager.initialize("BB-TEST-KEY", config.analyticsId)
        assertEquals("License key is not valid", LicenseManager.getCachedState()!!.message)
        assertFalse(LicenseManager.isValid())
    }

    @Test
    fun `the admin monitor shows a banner while the licence is invalid or about to expire`() {
        val monitor = LicenseAdminMonitor()
        TestHost.licence(false)
        assertTrue(monitor.isActivated())
        assertEquals("set by the test", monitor.bannerMessage)

        TestHost.licence(true)
        assertFalse(monitor.isActivated())
        TestHost.licence(true, Instant.now().plusSeconds(5 * 86_400).toString())
        assertTrue(monitor.isActivated())
    }

    @Test
    fun `the hourly metrics report posts this instance's build and test counts with its licence key`() {
        TestHost.database()
        TestHost.configure(mapOf("analyticsEnabled" to true, "licenseKey" to "BB-TEST-KEY"))

        MetricsDailyReporterExtension().doRun()

        val report = server.metricsReports.single()
        assertEquals("BB-TEST-KEY", report["licenseKey"].asString)
        assertEquals(sql("SELECT count(*) FROM builds WHERE NOT is_seed").single(), report["totalBuilds"].asLong)
        assertEquals("local", report["source"].asString)
    }
}
