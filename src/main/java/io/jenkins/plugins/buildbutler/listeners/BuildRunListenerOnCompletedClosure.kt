package io.jenkins.plugins.buildbutler.listeners

import hudson.model.Run
import io.jenkins.plugins.buildbutler.db.tables.ConsoleLogsTable
import java.time.LocalDateTime
import java.util.UUID
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.statements.InsertStatement

/**
 * Insertion statement generator for [ConsoleLogsTable].
 * Persists build console outputs to the database.
 *
 * @property buildId Reference to the parent build.
 * @property jobName Jenkins item full name.
 * @property run The notified Jenkins run.
 * @property sanitizedLog Cleaned console stream.
 * @property rawLog Un-sanitized original console stream.
 * @property logLines Log lines; 50000 or more marks the log as truncated.
 */
class BuildRunListenerOnCompletedClosure(
    private val buildId: String,
    private val jobName: String?,
    private val run: Run<*, *>,
    private val sanitizedLog: String,
    private val rawLog: String,
    private val logLines: List<String>
) : (Transaction) -> InsertStatement<Number> {

    /**
     * Persists the console log into the database table.
     */
    override fun invoke(transaction: Transaction): InsertStatement<Number> {
        // A fresh random id on every call, so invoking this twice stores two log rows for the same
        // build.
        return ConsoleLogsTable.insert {
            it[ConsoleLogsTable.id] = UUID.randomUUID().toString()
            it[ConsoleLogsTable.buildId] = this@BuildRunListenerOnCompletedClosure.buildId
            // Throws NullPointerException when `jobName` is null, before any row is written.
            it[ConsoleLogsTable.jobName] = this@BuildRunListenerOnCompletedClosure.jobName!!
            it[ConsoleLogsTable.buildNumber] = run.number
            it[ConsoleLogsTable.logContent] = sanitizedLog
            // Sizes are UTF-8 byte counts, not character counts, so "é" counts as 2.
            it[ConsoleLogsTable.originalSizeBytes] = rawLog.toByteArray().size
            it[ConsoleLogsTable.storedSizeBytes] = sanitizedLog.toByteArray().size
            // `truncated` depends only on the line count. Exactly 50000 lines is already marked
            // truncated.
            it[ConsoleLogsTable.truncated] = logLines.size >= 50000
            it[ConsoleLogsTable.createdAt] = LocalDateTime.now()
        }
    }
}
