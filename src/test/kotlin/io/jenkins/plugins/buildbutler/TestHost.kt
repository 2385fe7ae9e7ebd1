package io.jenkins.plugins.buildbutler

import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import java.nio.file.Files

/** The stand-in Jenkins the tests run the plugin in (one per test JVM), its configuration and database. */
object TestHost {
    const val DB_URL = "postgresql://postgres@127.0.0.1:5432/test"

    val jenkins: Jenkins by lazy {
        Jenkins(Files.createTempDirectory("bb-jenkins").toFile(), "http://localhost:8080/")
            .also { it.addExtension(BuildButlerConfigExtension()) }
    }

    /** Saves [settings] through the configuration form, as the host's /configSubmit does. */
    fun configure(settings: Map<String, Any?> = emptyMap()): BuildButlerLocalConfiguration {
        jenkins
        return BuildButlerLocalConfiguration.get().also { it.configure(null, JSONObject.fromObject(settings)) }
    }

    /** A connected database with the schema in place. */
    fun database() {
        configure(mapOf("databaseUrl" to DB_URL))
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
}
