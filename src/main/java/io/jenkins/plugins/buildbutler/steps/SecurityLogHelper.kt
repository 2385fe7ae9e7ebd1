/*
 * Stores one security report's metadata as a database row by running an insert inside
 * DatabaseManager.transaction. Callers pass every column value except organization and creation
 * time, which the insert fills in itself. Any exception is logged and swallowed, so nothing is
 * returned or rethrown.
 */
package io.jenkins.plugins.buildbutler.steps

import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.SecurityReportsTable
import java.time.LocalDateTime
import java.util.logging.Level
import java.util.logging.Logger
import org.jetbrains.exposed.sql.insert

/**
 * Helper to persist security report metadata.
 */
internal object SecurityLogHelper {

    fun insertReport(
        id: String,
        buildId: String?,
        jobName: String,
        buildNumber: Int,
        tool: String,
        objectKey: String,
        originalSizeBytes: Int,
        storedSizeBytes: Int,
        truncated: Boolean
    ) {
        // Catching Exception means a failed insert never stops the calling step, but the caller
        // also cannot tell that the row is missing.
        try {
            DatabaseManager.transaction {
                SecurityReportsTable.insert {
                    it[SecurityReportsTable.id] = id
                    it[SecurityReportsTable.buildId] = buildId
                    it[SecurityReportsTable.jobName] = jobName
                    it[SecurityReportsTable.buildNumber] = buildNumber
                    it[SecurityReportsTable.tool] = tool
                    it[SecurityReportsTable.objectKey] = objectKey
                    // This path always stores a null organization.
                    it[SecurityReportsTable.organizationId] = null
                    it[SecurityReportsTable.originalSizeBytes] = originalSizeBytes
                    it[SecurityReportsTable.storedSizeBytes] = storedSizeBytes
                    it[SecurityReportsTable.truncated] = truncated
                    // The timestamp is the local wall-clock time taken when the insert runs, with
                    // no zone stored.
                    it[SecurityReportsTable.createdAt] = LocalDateTime.now()
                }
            }
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error inserting security report", e)
        }
    }

    private val LOGGER = Logger.getLogger(SecurityLogHelper::class.java.name)
}
