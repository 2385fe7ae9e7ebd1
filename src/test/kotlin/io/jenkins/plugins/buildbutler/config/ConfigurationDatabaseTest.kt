/*
 * Tests the database actions of the settings form: schema initialisation, password masking in the
 * log, the connection test, sample seeding, the two drop actions and the data overview. Each
 * action takes its URL and pool size from its own arguments. TestHost supplies the connected
 * database and plain SQL to check the result.
 */
package io.jenkins.plugins.buildbutler.config

import hudson.util.FormValidation
import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.TestHost.sql
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.BuildRepository
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

class ConfigurationDatabaseTest {
    private val config = TestHost.configure()

    /**
     * Fails with the form's message unless the result is OK, and returns that message, or "" when
     * it is null.
     */
    private fun ok(result: FormValidation): String {
        assertEquals(FormValidation.Kind.OK, result.kind, result.message)
        return result.message ?: ""
    }

    @Test
    fun `initialize schema creates the missing tables and columns, with the users table and live timestamp defaults`() {
        TestHost.database()
        // Removes two tables and a column so that initialisation has something to create.
        sql("DROP TABLE IF EXISTS chat_messages; DROP TABLE IF EXISTS users; ALTER TABLE builds DROP COLUMN IF EXISTS jenkins_label")

        ok(config.doInitializeSchema(TestHost.DB_URL, "5"))

        assertEquals(listOf(2L), sql("SELECT count(*) FROM information_schema.tables WHERE table_name IN ('chat_messages', 'users')"))
        assertEquals(listOf(1L), sql("SELECT count(*) FROM information_schema.columns WHERE table_name = 'builds' AND column_name = 'jenkins_label'"))
        // The created_at default must read CURRENT_TIMESTAMP, meaning it is evaluated on each
        // insert.
        assertEquals(listOf("CURRENT_TIMESTAMP"), sql("SELECT upper(column_default) FROM information_schema.columns WHERE table_name = 'builds' AND column_name = 'created_at'"))
    }

    @Test
    fun `a password given as a query parameter of the database URL is masked in the log`() {
        val logged = mutableListOf<String>()
        // Collects the raw message of every record logged by DatabaseManager.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged.add(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        Logger.getLogger(DatabaseManager::class.java.name).addHandler(handler)
        // The handler is removed in finally because loggers are shared by the whole JVM.
        try {
            ok(config.doInitializeSchema("postgresql://127.0.0.1:5432/test?user=postgres&password=pw-in-query", "5"))
        } finally {
            Logger.getLogger(DatabaseManager::class.java.name).removeHandler(handler)
        }
        // Exactly one pool-initialised line is expected, and it must show password=*** in place of
        // the value.
        val poolLine = logged.single { it.contains("connection pool initialized") }
        assertTrue(poolLine.contains("password=***") && !poolLine.contains("pw-in-query"), poolLine)
    }

    @Test
    fun `test database connection answers for a good and a bad URL`() {
        assertTrue(ok(config.doTestDatabaseConnection(TestHost.DB_URL)).startsWith("Connection OK. 127.0.0.1:5432/test"))
        // Port 1 has nothing listening, so the result is an ERROR starting with "Connection
        // failed:".
        val bad = config.doTestDatabaseConnection("postgresql://postgres@127.0.0.1:1/none")
        assertEquals(FormValidation.Kind.ERROR, bad.kind)
        assertTrue(bad.message.startsWith("Connection failed:"), bad.message)
    }

    @Test
    fun `seed sample data, drop all other data, then drop the seed, with the data overview counting`() {
        TestHost.database()
        // Clears these tables and the local job so the counts below are exact.
        sql("DELETE FROM flaky_tests; DELETE FROM email_logs; DELETE FROM slack_notification_logs")
        TestHost.deleteBuilds("local-job")
        BuildRepository.insertBuild("local-1", "local-job", 1, "SUCCESS", 10, "2026-01-01T00:00:00Z", "2026-01-01T00:00:01Z",
            jenkinsInstanceId = "http://localhost:8080/")

        // Seeding adds 10 agents and 200 builds, all tagged with the seed instance id.
        assertTrue(ok(config.doSeedSampleData(TestHost.DB_URL, "5")).startsWith("Seeded 10 agents, 200 builds"))
        assertEquals(listOf(200L), sql("SELECT count(*) FROM builds WHERE jenkins_instance_id = 'seed.buildbutler'"))
        val builds = sql("SELECT count(*) FROM builds").single() as Long
        // The overview prints the build count with "%,d" grouping, for example 1,234.
        assertTrue(ok(config.doDataOverview(TestHost.DB_URL, "5")).contains("Builds: %,d".format(builds)))

        // Another database entered in the form is the one acted on (it has no tables), not the connected one
        assertEquals(FormValidation.Kind.ERROR, config.doDropAllData("postgresql://postgres@127.0.0.1:5432/postgres", "5").kind)
        // Dropping all data spares seed rows: the local build goes and the 200 seed builds remain.
        ok(config.doDropAllData(TestHost.DB_URL, "5"))
        assertEquals(listOf(200L), sql("SELECT count(*) FROM builds"))

        // Dropping the seed removes its builds and every agent whose id starts with the seed
        // prefix.
        ok(config.doDropSeedData(TestHost.DB_URL, "5"))
        assertEquals(listOf(0L), sql("SELECT count(*) FROM builds"))
        assertEquals(listOf(0L), sql("SELECT count(*) FROM agents WHERE id LIKE 'seed.buildbutler::%'"))
    }
}
