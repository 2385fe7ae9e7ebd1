package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greaterEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.lessEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.like
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.selectAll

/**
 * Exposed DSL transaction that builds a filtered, sorted, paginated query against
 * the builds table, and returns the matching page of rows plus a total count.
 *
 * The nullable filters are applied only when set:
 *
 * - `jobName` — substring (LIKE `%jobName%`) match on job name.
 * - `status` — exact match on the build status.
 * - `from` / `to` — inclusive lower / upper bounds on `startedAt`.
 * - `excludeInstanceId` — excludes rows whose `jenkinsInstanceId` equals it.
 * - `branch` — substring (LIKE `%branch%`) match on branch.
 *
 * `sortField` selects an allow-listed column (anything unknown falls back to
 * `startedAt`); `sortOrder` of `"ASC"` gives ascending order, anything else
 * gives descending. Pagination produces a 0-based offset from the 1-based
 * [page] number.
 *
 * The returned pair holds the page of mapped rows and the count of all rows
 * matching the filters.
 */
internal class BuildRepositoryGetBuildsClosure(
    private val jobName: String?,
    private val status: String?,
    private val from: String?,
    private val to: String?,
    private val excludeInstanceId: String?,
    private val branch: String?,
    private val sortField: String?,
    private val sortOrder: String?,
    private val page: Int,
    private val pageSize: Int
) : (Transaction) -> Pair<List<Map<String, Any?>>, Long> {

    override fun invoke(transaction: Transaction): Pair<List<Map<String, Any?>>, Long> {
        val conditions = mutableListOf<Op<Boolean>>()
        jobName?.let { conditions.add(BuildsTable.jobName like "%$it%") }
        status?.let { conditions.add(BuildsTable.status eq it) }
        from?.let { conditions.add(BuildsTable.startedAt greaterEq it) }
        to?.let { conditions.add(BuildsTable.startedAt lessEq it) }
        excludeInstanceId?.let { conditions.add(BuildsTable.jenkinsInstanceId neq it) }
        branch?.let { conditions.add(BuildsTable.branch like "%$it%") }

        val baseWhere = if (conditions.isNotEmpty()) conditions.reduce { acc, op -> acc and op } else Op.TRUE

        val total = BuildsTable.selectAll().where(BuildRepositoryGetBuildsTotalClosure1x1(baseWhere)).count()

        val sortColumn = when (sortField) {
            "startedAt" -> BuildsTable.startedAt
            "duration" -> BuildsTable.duration
            "jobName" -> BuildsTable.jobName
            "status" -> BuildsTable.status
            "completedAt" -> BuildsTable.completedAt
            "buildNumber" -> BuildsTable.buildNumber
            else -> BuildsTable.startedAt
        }
        val order = if (sortOrder?.uppercase() == "ASC") SortOrder.ASC else SortOrder.DESC

        val offset = ((page - 1) * pageSize).toLong()

        val rows = BuildsTable.selectAll()
            .where(BuildRepositoryGetBuildsRowsClosure1x1(baseWhere))
            .orderBy(sortColumn, order)
            .limit(pageSize)
            .offset(offset)
            .map { BuildRepository.toMap(it) }

        return Pair(rows, total)
    }
}
