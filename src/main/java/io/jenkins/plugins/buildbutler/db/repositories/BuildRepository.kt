/*
 * Stores and reads Jenkins build records in the builds table, with each public method running its
 * work inside its own DatabaseManager.transaction call. insertBuild writes a row, the update
 * methods change single columns of the row matched by id, and the read methods turn result rows
 * into string-keyed maps through the shared toMap extension. getBuilds builds one filter condition
 * and reuses it for both the total count and the page of rows, so the total matches the filter and
 * not just the page.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import java.time.LocalDateTime
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greaterEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.lessEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.like
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update

object BuildRepository {
    /**
     * Returns the caller-supplied id unchanged rather than a generated key; new rows always start
     * unarchived, with createdAt taken from the local clock at insert time.
     */
    fun insertBuild(
        id: String, jobName: String, buildNumber: Int, status: String,
        duration: Int, startedAt: String, completedAt: String,
        branch: String? = null, commitSha: String? = null, parameters: String? = null,
        jenkinsInstanceId: String, jenkinsLabel: String? = null,
    ): String {
        return DatabaseManager.transaction {
            BuildsTable.insert {
                it[BuildsTable.id] = id
                it[BuildsTable.jobName] = jobName
                it[BuildsTable.buildNumber] = buildNumber
                it[BuildsTable.status] = status
                it[BuildsTable.duration] = duration
                it[BuildsTable.startedAt] = startedAt
                it[BuildsTable.completedAt] = completedAt
                it[BuildsTable.branch] = branch
                it[BuildsTable.commitSha] = commitSha
                it[BuildsTable.parameters] = parameters
                it[BuildsTable.jenkinsInstanceId] = jenkinsInstanceId
                it[BuildsTable.jenkinsLabel] = jenkinsLabel
                it[BuildsTable.isArchived] = false
                it[BuildsTable.createdAt] = LocalDateTime.now()
            }
            id
        }
    }

    fun updateTestrailRunUrl(buildId: String, url: String) {
        // Like updateAlmRunUrl, this runs as one transaction, but the work is passed as the
        // BuildRepositoryUpdateTestrailRunUrlClosure object instead of an inline lambda.
        DatabaseManager.transaction(BuildRepositoryUpdateTestrailRunUrlClosure(buildId, url))
    }

    fun updateAlmRunUrl(buildId: String, url: String) {
        DatabaseManager.transaction {
            // The number of rows updated is discarded, so an unknown buildId changes nothing and
            // raises no error.
            BuildsTable.update({ BuildsTable.id eq buildId }) {
                it[almTestSetUrl] = url
            }
        }
    }

    /**
     * Yields null when no row has this id; otherwise the first matching row as a map.
     */
    fun getBuildById(id: String): Map<String, Any?>? =
        DatabaseManager.transaction {
            BuildsTable.selectAll()
                .where { BuildsTable.id eq id }
                .firstOrNull()
                ?.toMap()
        }

    fun getBuilds(
        page: Int, pageSize: Int, jobName: String? = null, status: String? = null,
        from: String? = null, to: String? = null,
        sortField: String? = null, sortOrder: String? = null,
        excludeInstanceId: String? = null, branch: String? = null,
    ): Pair<List<Map<String, Any?>>, Long> {
        return DatabaseManager.transaction {
            // Only non-null arguments add a condition, and all added conditions are ANDed
            // together.
            val conditions = mutableListOf<Op<Boolean>>()
            // Matches any job name containing the argument as a substring, because it is wrapped
            // in % on both sides.
            if (jobName != null) conditions.add(BuildsTable.jobName like "%$jobName%")
            if (status != null) conditions.add(BuildsTable.status eq status)
            if (from != null) {
                // Support both date format (YYYY-MM-DD) and ISO timestamp format
                val fromTimestamp = if (from.contains('T')) from else "${from}T00:00:00Z"
                conditions.add(BuildsTable.startedAt greaterEq fromTimestamp)
            }
            if (to != null) {
                // For date-only format, use end of day to include all builds on that day
                // For ISO timestamp format, use as-is for precise filtering
                val toTimestamp = if (to.contains('T')) to else "${to}T23:59:59Z"
                conditions.add(BuildsTable.startedAt lessEq toTimestamp)
            }
            if (excludeInstanceId != null) conditions.add(BuildsTable.jenkinsInstanceId neq excludeInstanceId)
            if (branch != null) conditions.add(BuildsTable.branch like "%$branch%")

            // With no filters, Op.TRUE selects every row, since reduce would throw on an empty
            // list.
            val where = if (conditions.isEmpty()) Op.TRUE else conditions.reduce { acc, op -> acc and op }
            // Counts every filtered row before paging, so callers can work out how many pages
            // there are.
            val total = BuildsTable.selectAll()
                .where(BuildRepositoryGetBuildsTotalClosure1x1(where))
                .count()

            // Unknown or null sort fields fall back to startedAt, so arbitrary input never names a
            // column directly.
            val sortColumn = when (sortField) {
                "buildNumber" -> BuildsTable.buildNumber
                "duration" -> BuildsTable.duration
                "jobName" -> BuildsTable.jobName
                "status" -> BuildsTable.status
                "startedAt" -> BuildsTable.startedAt
                "completedAt" -> BuildsTable.completedAt
                else -> BuildsTable.startedAt
            }
            // The check ignores case, so "asc" also sorts ascending; null or any other value sorts
            // descending.
            val order = if (sortOrder?.uppercase() == "ASC") SortOrder.ASC else SortOrder.DESC
            val rows = BuildsTable.selectAll()
                .where(BuildRepositoryGetBuildsRowsClosure1x1(where))
                .orderBy(sortColumn, order)
                .limit(pageSize)
                .offset(((page - 1) * pageSize).toLong())
                .map { it.toMap() }

            Pair(rows, total)
        }
    }

    fun getBuildJobHistory(jobs: List<String>, limit: Int): Map<String, List<Map<String, Any?>>> =
        DatabaseManager.transaction {
            // Runs one query per job within a single transaction, and each list holds at most
            // limit rows, newest first by startedAt. An empty jobs list gives an empty map, and a
            // repeated job name keeps just one key.
            jobs.associateWith { job ->
                BuildsTable.selectAll()
                    .where { BuildsTable.jobName eq job }
                    .orderBy(BuildsTable.startedAt, SortOrder.DESC)
                    .limit(limit)
                    .map { it.toMap() }
            }
        }

    /**
     * Sets the flag to the given value, so the same method both archives and unarchives; the
     * update count is ignored, as in the other update methods.
     */
    fun archiveBuild(id: String, archived: Boolean) {
        DatabaseManager.transaction {
            BuildsTable.update({ BuildsTable.id eq id }) {
                it[isArchived] = archived
            }
        }
    }

    /**
     * The map keys match the column property names. createdAt is turned into a string, while every
     * other value is returned as the column yields it.
     */
    internal fun ResultRow.toMap(): Map<String, Any?> = mapOf(
        "id" to this[BuildsTable.id],
        "jobName" to this[BuildsTable.jobName],
        "buildNumber" to this[BuildsTable.buildNumber],
        "status" to this[BuildsTable.status],
        "duration" to this[BuildsTable.duration],
        "startedAt" to this[BuildsTable.startedAt],
        "completedAt" to this[BuildsTable.completedAt],
        "branch" to this[BuildsTable.branch],
        "commitSha" to this[BuildsTable.commitSha],
        "parameters" to this[BuildsTable.parameters],
        "jenkinsInstanceId" to this[BuildsTable.jenkinsInstanceId],
        "isArchived" to this[BuildsTable.isArchived],
        "testrailRunUrl" to this[BuildsTable.testrailRunUrl],
        "zephyrCycleUrl" to this[BuildsTable.zephyrCycleUrl],
        "xrayExecutionUrl" to this[BuildsTable.xrayExecutionUrl],
        "almTestSetUrl" to this[BuildsTable.almTestSetUrl],
        "createdAt" to this[BuildsTable.createdAt].toString(),
    )
}
