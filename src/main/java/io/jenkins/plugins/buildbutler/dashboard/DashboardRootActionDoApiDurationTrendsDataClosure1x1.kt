/*
 * Computes per-day build duration statistics inside an Exposed transaction. It collects filter
 * conditions, ANDs them, and selects start time and duration ordered by start time. Rows are
 * grouped by the date prefix of startedAt, and each group gets a count, mean, min, max, and 50th
 * and 95th percentiles from the dashboard's percentile helper. The result is one map per day,
 * sorted by date.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import java.time.LocalDate
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greaterEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.SqlExpressionBuilder.less
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.and

internal class DashboardRootActionDoApiDurationTrendsDataClosure1x1(
    private val startDate: LocalDate,
    private val endDate: LocalDate,
    private val dashboard: DashboardRootAction,
    private val jobName: String?,
    private val jobsList: List<String>?
) : (Transaction) -> List<Map<String, Any>> {
    override fun invoke(transaction: Transaction): List<Map<String, Any>> {
        // startedAt is compared as text against LocalDate strings, so the end bound is the day
        // after endDate with strict less-than, which keeps every timestamp starting with endDate's
        // date.
        val conditions = mutableListOf<Op<Boolean>>(
        BuildsTable.startedAt greaterEq startDate.toString(),
        BuildsTable.startedAt less endDate.plusDays(1).toString(),
        dashboard.buildSeedFilter()
        )
        jobName?.let { conditions.add(BuildsTable.jobName eq it) }
        // jobName and a non-empty jobsList can both apply; they are ANDed, so a row must match
        // both.
        if (!jobsList.isNullOrEmpty()) {
        conditions.add(BuildsTable.jobName inList jobsList)
        }
        // The list always starts with three conditions, so reduce never runs on an empty list.
        val whereClause = conditions.reduce { acc, op -> acc and op }
        val rows = BuildsTable
        .select(BuildsTable.startedAt, BuildsTable.duration)
        .where { whereClause }
        .orderBy(BuildsTable.startedAt, SortOrder.ASC)
        
        // take(10) keys each row by the first ten characters of startedAt, matching the length of
        // an ISO LocalDate string such as the bounds above.
        return rows
        .map { it[BuildsTable.startedAt].take(10) to it[BuildsTable.duration] }
        .groupBy { it.first }
        .map { (date, entries) ->
        val durations = entries.map { it.second }.sorted()
        val count = durations.size
        val p50 = dashboard.percentile(durations, 50)
        val p95 = dashboard.percentile(durations, 95)
        
        mapOf(
        "date" to date,
        "count" to count,
        "avgDuration" to (if (count > 0) durations.sum().toDouble() / count else 0.0),
        "p50" to p50,
        "p95" to p95,
        "minDuration" to (durations.firstOrNull() ?: 0),
        "maxDuration" to (durations.lastOrNull() ?: 0)
        )
        }
        .sortedBy { it["date"] as String }
    }
}
