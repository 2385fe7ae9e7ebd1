/*
 * Keeps one process-wide PostgreSQL connection pool and Exposed database handle, built from a
 * connection string that may carry credentials and unneeded query parameters. initialize rewrites
 * that string into a JDBC URL, closes any previous pool and builds a Hikari pool; initSchema must
 * follow it to create missing tables and columns. Callers run their work through transaction. It
 * rebuilds the pool from the local configuration when the pool is missing or closed, and retries a
 * block once when the failure looks like a closed pool. The volatile state fields are written only
 * inside synchronized methods.
 */
package io.jenkins.plugins.buildbutler.db

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource

import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.db.tables.AgentStatusHistoryTable
import io.jenkins.plugins.buildbutler.db.tables.AgentsTable
import io.jenkins.plugins.buildbutler.db.tables.BuildTriageNotesTable
import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.ChatMessagesTable
import io.jenkins.plugins.buildbutler.db.tables.ConsoleLogsTable
import io.jenkins.plugins.buildbutler.db.tables.DashboardsTable
import io.jenkins.plugins.buildbutler.db.tables.EmailLogsTable
import io.jenkins.plugins.buildbutler.db.tables.EmailRulesTable
import io.jenkins.plugins.buildbutler.db.tables.FlakyTestsTable
import io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable
import io.jenkins.plugins.buildbutler.db.tables.QueueItemsTable
import io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable
import io.jenkins.plugins.buildbutler.db.tables.SecurityReportsTable
import io.jenkins.plugins.buildbutler.db.tables.SlackNotificationLogsTable
import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import io.jenkins.plugins.buildbutler.db.tables.TestSuitesTable
import io.jenkins.plugins.buildbutler.db.tables.TestTagsTable
import io.jenkins.plugins.buildbutler.db.tables.TestTriageNotesTable
import io.jenkins.plugins.buildbutler.db.tables.UsersTable

import java.net.URI
import java.util.logging.Level
import java.util.logging.Logger

import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.transaction

object DatabaseManager {

    private val LOGGER: Logger = Logger.getLogger(DatabaseManager::class.java.name)

    @Volatile
    private var dataSource: HikariDataSource? = null

    @Volatile
    private var database: Database? = null

    @Volatile
    private var initialized: Boolean = false

    /** The connection string the pool was initialized with. */
    @Volatile
    var connectionUrl: String? = null
        private set

    /**
     * True only when a pool exists and is still open, so a pool closed from outside counts as
     * uninitialized even though the flag stays set.
     */
    fun isInitialized(): Boolean =
        initialized && dataSource?.isClosed == false

    @Synchronized
    fun initialize(connectionString: String, poolSize: Int = 5) {
        require(connectionString.isNotBlank()) { "Database connection string must not be blank" }
        require(poolSize in 1..50) { "Pool size must be between 1 and 50" }

        // Closing the previous pool first means re-initializing never leaves two pools open; if
        // the steps below fail, the fields stay cleared.
        shutdownQuietly()

        val parsed = parseConnectionUrl(connectionString)

        val config = HikariConfig().apply {
            jdbcUrl = parsed.jdbcUrl
            parsed.username?.let { username = it }
            parsed.password?.let { password = it }
            maximumPoolSize = poolSize
            minimumIdle = 1
            connectionTimeout = 10_000L
            validationTimeout = 5_000L
            idleTimeout = 300_000L
            maxLifetime = 600_000L
            poolName = "BuildButlerPool"
            // With auto-commit off, commits come only from Exposed when each transaction block
            // finishes.
            isAutoCommit = false
            driverClassName = "org.postgresql.Driver"
            addDataSourceProperty("socketTimeout", "60")
            addDataSourceProperty("connectTimeout", "10")
        }

        try {
            val ds = HikariDataSource(config)
            val db = Database.connect(ds)

            // The fields are set only after both the pool and the Database are built, so a failing
            // constructor never leaves a half-set state.
            dataSource = ds
            database = db
            // Holds the string exactly as given, before parameters are stripped or credentials are
            // split out.
            connectionUrl = connectionString
            initialized = true

            LOGGER.info("Build Butler: database connection pool initialized " +
                    "(pool=$poolSize, url=${sanitizeUrl(parsed.jdbcUrl)})")
        } catch (e: Exception) {
            initialized = false
            LOGGER.log(Level.SEVERE, "Build Butler: failed to initialize database connection pool", e)
            throw e
        }
    }

    /**
     * Throws without trying to reconnect if initialize has not succeeded; the unqualified
     * transaction call resolves to this object's own transaction method.
     */
    fun initSchema() {
        checkInitialized()

        try {
            transaction {
                // Only creates what is missing in the database and drops nothing.
                SchemaUtils.createMissingTablesAndColumns(*ALL_TABLES)
            }
            LOGGER.info("Build Butler: database schema initialized/updated (${ALL_TABLES.size} tables)")
        } catch (e: Exception) {
            LOGGER.log(Level.SEVERE, "Build Butler: failed to initialize database schema", e)
            throw e
        }
    }

    /**
     * Reports failure as false rather than throwing, and does not try to reconnect first.
     */
    fun testConnection(): Boolean {
        if (!isInitialized()) {
            return false
        }

        return try {
            transaction(database!!) {
                exec("SELECT 1") { rs ->
                    rs.next()
                }
            }
            LOGGER.fine("Build Butler: database connection test passed")
            true
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "Build Butler: database connection test failed", e)
            false
        }
    }

    /**
     * On a closed-pool error the block runs a second time against the rebuilt pool, so any
     * non-database side effects inside it can repeat; a second failure, or any other error,
     * propagates.
     */
    fun <T> transaction(block: Transaction.() -> T): T {
        ensureInitialized()
        return try {
            transaction(database!!) { block() }
        } catch (e: Exception) {
            if (isPoolClosedError(e)) {
                LOGGER.info("Build Butler: connection pool was closed, attempting auto-reconnect")
                reconnect()
                transaction(database!!) { block() }
            } else {
                throw e
            }
        }
    }

    @Synchronized
    fun shutdown() {
        shutdownQuietly()
        LOGGER.info("Build Butler: database connection pool shut down")
    }

    private fun shutdownQuietly() {
        try {
            dataSource?.close()
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "Build Butler: error closing existing connection pool", e)
        } finally {
            dataSource = null
            database = null
            initialized = false
        }
    }

    /**
     * A reconnect failure is swallowed here so that callers always get the same
     * IllegalStateException from checkInitialized.
     */
    private fun ensureInitialized() {
        if (isInitialized()) return
        try {
            reconnect()
        } catch (_: Exception) {
        }
        checkInitialized()
    }

    @Synchronized
    private fun reconnect() {
        // Checked again under the lock so that concurrent callers rebuild the pool only once. A
        // blank configured URL leaves the manager uninitialized without raising an error.
        if (isInitialized()) return
        try {
            val config = BuildButlerLocalConfiguration.get()
            val url = config.getDatabaseUrlValue()
            if (url.isNotBlank()) {
                initialize(url, config.connectionPoolSize)
            }
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "Build Butler: auto-reconnect failed", e)
            throw e
        }
    }

    /**
     * Walks the whole cause chain and matches message text without regard to case, so a wrapped
     * exception whose inner cause says "...has been closed" still counts.
     */
    private fun isPoolClosedError(e: Exception): Boolean {
        var cause: Throwable? = e
        while (cause != null) {
            val msg = cause.message?.lowercase() ?: ""
            if (msg.contains("has been closed") ||
                msg.contains("pool has been shutdown")) {
                return true
            }
            cause = cause.cause
        }
        return false
    }

    private fun checkInitialized() {
        check(isInitialized()) {
            "Build Butler DatabaseManager has not been initialized. " +
                    "Call initialize(connectionString) before using the database."
        }
    }

    internal data class ParsedUrl(
        val jdbcUrl: String,
        val username: String?,
        val password: String?
    )

    internal fun parseConnectionUrl(url: String): ParsedUrl {
        val trimmed = stripUnsupportedParams(url.trim())

        val withoutJdbc = if (trimmed.startsWith("jdbc:")) {
            trimmed.removePrefix("jdbc:")
        } else {
            trimmed
        }

        val uri = URI(withoutJdbc)

        val host = uri.host
        /**
         * A URI without an explicit port reports -1, so the port is left out and the driver's
         * default is used.
         */
        val port = if (uri.port > 0) ":${uri.port}" else ""
        val path = uri.rawPath ?: ""
        val query = if (uri.rawQuery != null) "?${uri.rawQuery}" else ""

        val jdbcUrl = "jdbc:postgresql://$host$port$path$query"

        val userInfo = uri.userInfo
        var username: String? = null
        var password: String? = null

        if (userInfo != null) {
            // The limit of 2 keeps any further colons inside the password.
            val parts = userInfo.split(":", limit = 2)
            username = parts[0]
            if (parts.size > 1) {
                password = parts[1]
            }
        }

        return ParsedUrl(jdbcUrl, username, password)
    }

    /**
     * Example: "h/db?channel_binding=x&a=1" gives "h/db?a=1", and "h/db?channel_binding=x" gives
     * "h/db". Keys are compared exactly and with case.
     */
    internal fun stripUnsupportedParams(url: String): String {
        val unsupported = setOf("channel_binding")

        val qIndex = url.indexOf('?')
        if (qIndex < 0) return url

        val base = url.substring(0, qIndex)
        val query = url.substring(qIndex + 1)

        val filtered = query.split('&')
            .filter { param ->
                val key = param.substringBefore('=')
                key !in unsupported
            }
            .joinToString("&")

        return if (filtered.isEmpty()) base else "$base?$filtered"
    }

    /**
     * Masks user info and any password query value before a URL reaches the log.
     */
    private fun sanitizeUrl(url: String): String {
        return url.replace(Regex("://[^@]+@"), "://***:***@")
            .replace(Regex("(?i)([?&]password=)[^&]*"), "$1***")
    }

    /**
     * The set of tables that initSchema passes to schema creation; a table left out of this array
     * is never created.
     */
    private val ALL_TABLES: Array<Table> = arrayOf(
        BuildsTable,
        TestSuitesTable,
        TestCasesTable,
        FlakyTestsTable,
        PipelineStagesTable,
        ConsoleLogsTable,
        SecurityReportsTable,
        AgentsTable,
        AgentStatusHistoryTable,
        QueueSnapshotsTable,
        QueueItemsTable,
        EmailRulesTable,
        EmailLogsTable,
        SlackNotificationLogsTable,
        BuildTriageNotesTable,
        TestTriageNotesTable,
        TestTagsTable,
        ChatMessagesTable,
        DashboardsTable,
        UsersTable
    )
}
