package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import java.time.LocalDateTime
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert

/**
 * Exposed DSL transaction that inserts a new row into the builds table.
 *
 * The row is inserted with `isArchived = false` and a `createdAt` timestamp
 * of now.
 *
 * Returns [id] on success.
 */
internal class BuildRepositoryInsertBuildClosure(
    private val id: String,
    private val jobName: String,
    private val buildNumber: Int,
    private val status: String,
    private val duration: Int,
    private val startedAt: String,
    private val completedAt: String,
    private val branch: String,
    private val commitSha: String,
    private val parameters: String,
    private val jenkinsInstanceId: String
) : (Transaction) -> String {

    override fun invoke(transaction: Transaction): String {
        // Inside the insert block the table is the receiver, so the captured values need the explicit label.
        BuildsTable.insert {
            it[BuildsTable.id] = this@BuildRepositoryInsertBuildClosure.id
            it[BuildsTable.jobName] = this@BuildRepositoryInsertBuildClosure.jobName
            it[BuildsTable.buildNumber] = this@BuildRepositoryInsertBuildClosure.buildNumber
            it[BuildsTable.status] = this@BuildRepositoryInsertBuildClosure.status
            it[BuildsTable.duration] = this@BuildRepositoryInsertBuildClosure.duration
            it[BuildsTable.startedAt] = this@BuildRepositoryInsertBuildClosure.startedAt
            it[BuildsTable.completedAt] = this@BuildRepositoryInsertBuildClosure.completedAt
            it[BuildsTable.branch] = this@BuildRepositoryInsertBuildClosure.branch
            it[BuildsTable.commitSha] = this@BuildRepositoryInsertBuildClosure.commitSha
            it[BuildsTable.parameters] = this@BuildRepositoryInsertBuildClosure.parameters
            it[BuildsTable.jenkinsInstanceId] = this@BuildRepositoryInsertBuildClosure.jenkinsInstanceId
            it[isArchived] = false
            it[createdAt] = LocalDateTime.now()
        }
        return id
    }
}
