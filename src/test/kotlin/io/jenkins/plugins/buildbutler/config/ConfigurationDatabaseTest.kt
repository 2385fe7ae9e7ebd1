package io.jenkins.plugins.buildbutler.config

import hudson.util.FormValidation
import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.TestHost.sql
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConfigurationDatabaseTest {
    private val config = TestHost.configure()

    @Test
    fun `initialize schema creates the missing tables and columns`() {
        TestHost.database()
        sql("DROP TABLE IF EXISTS chat_messages; ALTER TABLE builds DROP COLUMN IF EXISTS jenkins_label")

        val result = config.doInitializeSchema(TestHost.DB_URL, "5")

        assertEquals(FormValidation.Kind.OK, result.kind, result.message)
        assertEquals(listOf(1L), sql("SELECT count(*) FROM information_schema.tables WHERE table_name = 'chat_messages'"))
        assertEquals(listOf(1L), sql("SELECT count(*) FROM information_schema.columns WHERE table_name = 'builds' AND column_name = 'jenkins_label'"))
    }

    @Test
    fun `seed sample data, then drop it`() {
        TestHost.database()

        val seeded = config.doSeedSampleData(TestHost.DB_URL, "5")
        assertEquals(FormValidation.Kind.OK, seeded.kind, seeded.message)
        assertTrue(seeded.message.startsWith("Seeded 10 agents, 200 builds"), seeded.message)
        assertEquals(listOf(200L), sql("SELECT count(*) FROM builds WHERE jenkins_instance_id = 'seed.buildbutler'"))

        assertEquals(FormValidation.Kind.OK, config.doDropSeedData(TestHost.DB_URL, "5").kind)
        assertEquals(listOf(0L), sql("SELECT count(*) FROM builds WHERE jenkins_instance_id = 'seed.buildbutler'"))
        assertEquals(listOf(0L), sql("SELECT count(*) FROM agents WHERE id LIKE 'seed.buildbutler::%'"))
    }
}
