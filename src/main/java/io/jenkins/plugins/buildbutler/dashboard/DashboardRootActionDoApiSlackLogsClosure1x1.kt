/*
 * Fetches one page of Slack notification log rows, optionally filtered by status, together with
 * the total number of matching rows, all within the given transaction. A single where clause feeds
 * both the count query and the page query, so the total covers every page and not only the one
 * returned. Rows come back newest first by createdAt, each turned into a map keyed by field name,
 * with createdAt rendered through toString.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.selectAll

/**
 * page counts from 1 and pageSize is both the row limit and the step between pages, so the caller
 * must pass them on that basis.
 */
internal class DashboardRootActionDoApiSlackLogsClosure1x1(
    private val status: String?,
    private val page: Int,
    private val pageSize: Int,
) : (Transaction) -> Pair<List<Map<String, String?>>, Long> {
    override fun invoke(transaction: Transaction): Pair<List<Map<String, String?>>, Long> {
        val conditions = mutableListOf<Op<Boolean>>()
        // A null status adds no condition; any other value must match the status column exactly.
        if (status != null) conditions.add(io.jenkins.plugins.buildbutler.db.tables.SlackNotificationLogsTable.status eq status)
        // With no conditions Op.TRUE matches every row; the isEmpty guard is needed because reduce
        // throws on an empty list.
        val whereClause = if (conditions.isEmpty()) Op.TRUE else conditions.reduce { acc, op -> acc and op }

        // count runs as its own query without limit or offset, so it reports all matching rows,
        // not the page size.
        val total =
            io.jenkins.plugins.buildbutler.db.tables.SlackNotificationLogsTable
                .selectAll()
                .where { whereClause }
                .count()

        // pages are numbered from 1
        val offset = ((page - 1) * pageSize).toLong()
        // For example, page 3 with pageSize 20 gives offset 40, so this returns the 41st to 60th
        // newest matching rows.
        val rows =
            io.jenkins.plugins.buildbutler.db.tables.SlackNotificationLogsTable
                .selectAll()
                .where { whereClause }
                .orderBy(
                    io.jenkins.plugins.buildbutler.db.tables
                        .SlackNotificationLogsTable.createdAt,
                    SortOrder.DESC,
                ).limit(pageSize)
                .offset(offset)
                .map { row ->
                    mapOf(
                        "id" to
                            row[
                                io.jenkins.plugins.buildbutler.db.tables
                                    .SlackNotificationLogsTable.id,
                            ],
                        "eventType" to
                            row[
                                io.jenkins.plugins.buildbutler.db.tables
                                    .SlackNotificationLogsTable.eventType,
                            ],
                        "buildId" to
                            row[
                                io.jenkins.plugins.buildbutler.db.tables
                                    .SlackNotificationLogsTable.buildId,
                            ],
                        "agentId" to
                            row[
                                io.jenkins.plugins.buildbutler.db.tables
                                    .SlackNotificationLogsTable.agentId,
                            ],
                        "jobName" to
                            row[
                                io.jenkins.plugins.buildbutler.db.tables
                                    .SlackNotificationLogsTable.jobName,
                            ],
                        "status" to
                            row[
                                io.jenkins.plugins.buildbutler.db.tables
                                    .SlackNotificationLogsTable.status,
                            ],
                        "errorMessage" to
                            row[
                                io.jenkins.plugins.buildbutler.db.tables
                                    .SlackNotificationLogsTable.errorMessage,
                            ],
                        "createdAt" to
                            row[
                                io.jenkins.plugins.buildbutler.db.tables
                                    .SlackNotificationLogsTable.createdAt,
                            ].toString(),
                    )
                }
        // Rows come first in the pair and the total count second, so callers read the page from
        // first and the count from second.
        return Pair(rows, total)
    }
}
