package io.jenkins.plugins.buildbutler

import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.license.LicenseManager
import jenkins.host.ExampleHost
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import org.jenkinsci.plugins.workflow.job.WorkflowRun
import java.nio.file.Files

/** The stand-in Jenkins the tests run the plugin in (one per test JVM), its configuration and database. */
object TestHost {
    /**
     * Every test shares this database, so each test clears its own rows instead of expecting the
     * database to be empty.
     */
    const val DB_URL = "postgresql://postgres@127.0.0.1:5432/test"

    /**
     * The host is created on first use and kept for the whole JVM, so settings saved by one test
     * stay in force for later tests until they are saved again.
     */
    val jenkins: Jenkins by lazy {
        Jenkins(Files.createTempDirectory("bb-jenkins").toFile(), "http://localhost:8080/")
            .also { it.addExtension(BuildButlerConfigExtension()) }
    }

    /** Saves [settings] through the configuration form, as the host's /configSubmit does. */
    fun configure(settings: Map<String, Any?> = emptyMap()): BuildButlerLocalConfiguration {
        // Reading jenkins forces the lazy host into existence before the configuration is looked
        // up.
        jenkins
        return BuildButlerLocalConfiguration.get().also { it.configure(null, JSONObject.fromObject(settings)) }
    }

    /** A connected database with the schema in place. */
    fun database() {
        configure(mapOf("databaseUrl" to DB_URL))
        // The database is set up once per JVM. Later calls only save the URL again, so the first
        // caller fixes the pool size of 5 and the schema.
        if (!DatabaseManager.isInitialized()) {
            DatabaseManager.initialize(DB_URL, 5)
            DatabaseManager.initSchema()
        }
    }

    /** Runs SQL on the test database; returns the first column of every row. */
    fun sql(statement: String): List<Any?> = DatabaseManager.transaction {
        val rows = mutableListOf<Any?>()
        exec(statement) { rs -> while (rs.next()) rows.add(rs.getObject(1)) }
        rows
    }

    /**
     * The licence state in LicenseManager, put there by the test's own call (the licence stand-in always refuses):
     * tests of gated jobs begin behind the gate.
     */
    fun licence(valid: Boolean, expiresAt: String? = null) {
        // cachedState is a static field, since it is set with a null receiver. Writing it directly
        // puts the given state in place without any licence check.
        val field = LicenseManager::class.java.getDeclaredField("cachedState").apply { isAccessible = true }
        field.set(null, LicenseManager.LicenseState(valid, "test", expiresAt, "tests", "set by the test", System.currentTimeMillis()))
    }

    /** A stand-in run built from a JSON run description, as the example host builds it. */
    fun run(job: String, description: String): WorkflowRun = ExampleHost.newRun(job, JSONObject.fromObject(description))

    /** Deletes the recorded builds of [jobs] with everything that hangs on them. */
    fun deleteBuilds(vararg jobs: String) {
        // Dependent rows go first and builds after them. flaky_tests is keyed by job name rather
        // than build id, so it is matched by name.
        val ids = "(SELECT id FROM builds WHERE job_name IN (${jobs.joinToString { "'$it'" }}))"
        sql("DELETE FROM test_cases WHERE build_id IN $ids; DELETE FROM test_suites WHERE build_id IN $ids; " +
            "DELETE FROM pipeline_stages WHERE build_id IN $ids; DELETE FROM console_logs WHERE build_id IN $ids; " +
            "DELETE FROM build_triage_notes WHERE build_id IN $ids; DELETE FROM security_reports WHERE build_id IN $ids; " +
            "DELETE FROM builds WHERE id IN $ids; DELETE FROM flaky_tests WHERE job_name IN (${jobs.joinToString { "'$it'" }})")
    }
}
