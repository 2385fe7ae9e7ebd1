/*
 * Runs a paged, optionally filtered query over the email log table inside a transaction and
 * returns the page's rows as string-keyed maps, paired with the count of all matching rows. The
 * filters are ANDed first, and then a count query and a page query both run from that same
 * condition.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.EmailLogsTable
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.selectAll

internal class DashboardRootActionDoApiEmailLogsClosure1x1(
    private val ruleId: String?,
    private val status: String?,
    private val page: Int,
    private val pageSize: Int,
) : (Transaction) -> Pair<List<Map<String, Any?>>, Long> {

    override fun invoke(transaction: Transaction): Pair<List<Map<String, Any?>>, Long> {
        // Each non-null filter adds one equality test, so a null ruleId or status leaves that
        // column unfiltered.
        val conditions = mutableListOf<Op<Boolean>>()
        ruleId?.let { conditions.add(EmailLogsTable.emailRuleId eq it) }
        status?.let { conditions.add(EmailLogsTable.status eq it) }
        // Without any filter every row matches.
        val whereClause = if (conditions.isEmpty()) Op.TRUE else conditions.reduce { acc, op -> acc and op }

        // The count ignores limit and offset, so it gives the size of the whole filtered set.
        val total = EmailLogsTable.selectAll()
            .where(DashboardRootActionDoApiEmailLogsTotalClosure1x1x1(whereClause))
            .count()

        // Pages are numbered from 1.
        val offset = ((page - 1) * pageSize).toLong()

        // Example: page 3 with pageSize 20 gives offset 40, which returns matches 41 to 60, newest
        // createdAt first.
        val rows = EmailLogsTable.selectAll()
            .where(DashboardRootActionDoApiEmailLogsRowsClosure1x1x1(whereClause))
            .orderBy(EmailLogsTable.createdAt, SortOrder.DESC)
            .limit(pageSize)
            .offset(offset)
            .map { row ->
                mapOf(
                    "id" to row[EmailLogsTable.id],
                    "emailRuleId" to row[EmailLogsTable.emailRuleId],
                    "buildId" to row[EmailLogsTable.buildId],
                    "jobName" to row[EmailLogsTable.jobName],
                    "buildNumber" to row[EmailLogsTable.buildNumber],
                    "recipients" to row[EmailLogsTable.recipients],
                    "subject" to row[EmailLogsTable.subject],
                    "status" to row[EmailLogsTable.status],
                    "resendEmailId" to row[EmailLogsTable.resendEmailId],
                    "errorMessage" to row[EmailLogsTable.errorMessage],
                    "createdAt" to row[EmailLogsTable.createdAt].toString(),
                )
            }

        // The rows come first in the pair and the total comes second.
        return rows to total
    }
}
