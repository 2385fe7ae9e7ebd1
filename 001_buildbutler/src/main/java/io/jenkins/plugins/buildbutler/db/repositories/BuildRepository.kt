package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update

object BuildRepository {

    fun insertBuild(
        id: String, jobName: String, buildNumber: Int, status: String,
        duration: Int, startedAt: String, completedAt: String,
        branch: String? = null, commitSha: String? = null,
        parameters: String? = null, jenkinsInstanceId: String
    ): String = DatabaseManager.transaction(
        BuildRepositoryInsertBuildClosure(
            id, jobName, buildNumber,
            status, duration,
            startedAt, completedAt,
            branch, commitSha,
            parameters, jenkinsInstanceId
        )
    )

    fun getBuildById(id: String): Map<String, Any?>? =
        DatabaseManager.transaction {
            BuildsTable.selectAll()
                .where { BuildsTable.id eq id }
                .firstOrNull()
                ?.toMap()
        }

    fun getBuilds(
        page: Int, pageSize: Int,
        jobName: String? = null, status: String? = null,
        from: String? = null, to: String? = null,
        sortField: String? = null, sortOrder: String? = null,
        excludeInstanceId: String? = null, branch: String? = null
    ): Pair<List<Map<String, Any?>>, Long> = DatabaseManager.transaction(
        BuildRepositoryGetBuildsClosure(
            jobName, status, from, to,
            excludeInstanceId, branch,
            sortField, sortOrder,
            page, pageSize
        )
    )

    fun getBuildJobHistory(jobs: List<String>, limit: Int): Map<String, List<Map<String, Any?>>> =
        DatabaseManager.transaction {
            jobs.associateWith { job ->
                BuildsTable.selectAll()
                    .where { BuildsTable.jobName eq job }
                    .orderBy(BuildsTable.startedAt, SortOrder.DESC)
                    .limit(limit)
                    .map { it.toMap() }
            }
        }

    fun archiveBuild(id: String, archived: Boolean) {
        DatabaseManager.transaction {
            BuildsTable.update({ BuildsTable.id eq id }) {
                it[isArchived] = archived
            }
        }
    }

    private fun ResultRow.toMap(): Map<String, Any?> = mapOf(
        "id"               to this[BuildsTable.id],
        "jobName"          to this[BuildsTable.jobName],
        "buildNumber"      to this[BuildsTable.buildNumber],
        "status"           to this[BuildsTable.status],
        "duration"         to this[BuildsTable.duration],
        "startedAt"        to this[BuildsTable.startedAt],
        "completedAt"      to this[BuildsTable.completedAt],
        "branch"           to this[BuildsTable.branch],
        "commitSha"        to this[BuildsTable.commitSha],
        "parameters"       to this[BuildsTable.parameters],
        "jenkinsInstanceId" to this[BuildsTable.jenkinsInstanceId],
        "isArchived"       to this[BuildsTable.isArchived],
        "createdAt"        to this[BuildsTable.createdAt].toString(),
    )
}
