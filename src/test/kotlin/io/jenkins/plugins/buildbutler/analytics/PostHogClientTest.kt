/*
 * Tests that PostHogClient sends captured events to the host named by a system property, here a
 * PostHogStub server, and sends nothing while analytics is disabled. Each test calls start, then
 * capture, then shutdown, and reads the server's events only after shutdown has run.
 */
package io.jenkins.plugins.buildbutler.analytics

import io.jenkins.plugins.buildbutler.TestHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import stubs.PostHogStub

class PostHogClientTest {
    private val posthog = PostHogStub().also { System.setProperty("buildbutler.posthog.host", it.url) }

    @AfterEach
    fun stop() = posthog.close()

    /**
     * Stops any client left running and clears the received events, so each test starts from zero.
     */
    @BeforeEach
    fun drain() {
        PostHogClient.shutdown()
        posthog.events.clear()
    }

    @Test
    fun `events are posted in a batch with the instance's analytics id`() {
        val config = TestHost.configure(mapOf("analyticsEnabled" to true))
        PostHogClient.start()
        PostHogClient.capture("builds.viewed", mapOf("page" to 1))
        PostHogClient.capture("tests.health_viewed")
        PostHogClient.shutdown()

        assertEquals(listOf("builds.viewed", "tests.health_viewed"), posthog.events.map { it["event"].asString })
        // Every event carries the instance's analyticsId as its distinct_id.
        assertEquals(setOf(config.analyticsId), posthog.events.map { it["distinct_id"].asString }.toSet())
        assertEquals(1, posthog.events[0]["properties"].asJsonObject["page"].asInt)
    }

    @Test
    fun `nothing is sent while analytics is disabled`() {
        TestHost.configure(mapOf("analyticsEnabled" to false))
        PostHogClient.start()
        PostHogClient.capture("builds.viewed")
        PostHogClient.shutdown()

        // With analytics disabled, the same start, capture and shutdown sequence must leave the
        // server empty.
        assertEquals(0, posthog.events.size)
    }
}
