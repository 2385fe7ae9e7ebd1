/*
 * Fetches one console log row for the given build id, returning null when no row exists for that
 * build.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.ConsoleLogsTable
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.selectAll

/**
 * Reads the first console log row for a build.
 */
internal class DashboardRootActionDoApiBuildLogLogRecordClosure1x1(private val buildId: String) : (Transaction) -> ResultRow? {
    /**
     * With no ordering applied, the database chooses the row returned when several match.
     */
    override fun invoke(transaction: Transaction): ResultRow? = ConsoleLogsTable.selectAll()
        .where { ConsoleLogsTable.buildId eq buildId }
        .firstOrNull()
}
