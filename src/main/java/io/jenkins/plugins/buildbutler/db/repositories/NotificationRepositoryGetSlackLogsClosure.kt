/*
 * Runs a newest-first Slack notification log query inside the caller's transaction, optionally
 * filtered by event type and a date range, and maps each row through NotificationRepository's
 * toSlackLogMap. The non-null filters become conditions that are combined with AND.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.SlackNotificationLogsTable
import java.time.LocalDate
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greaterEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.less
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.selectAll

/**
 * Transaction lambda: loads Slack notification logs matching the optional filters, newest first.
 */
internal class NotificationRepositoryGetSlackLogsClosure(private val eventType: String?, private val from: String?, private val to: String?) : (Transaction) -> List<Map<String, Any?>> {
    override fun invoke(transaction: Transaction): List<Map<String, Any?>> {
        val conditions = mutableListOf<Op<Boolean>>()
        eventType?.let { conditions += SlackNotificationLogsTable.eventType eq it }
        from?.let { LocalDate.parse(it.take(10)).atStartOfDay() }?.let { conditions += SlackNotificationLogsTable.createdAt greaterEq it }
        // Adding one day and using less-than makes the to date inclusive up to its final instant.
        to?.let { LocalDate.parse(it.take(10)).plusDays(1).atStartOfDay() }?.let { conditions += SlackNotificationLogsTable.createdAt less it }
        // Op.TRUE stands in when no filter is given, because reduce throws on an empty list.
        val whereClause = if (conditions.isEmpty()) Op.TRUE else conditions.reduce { acc, op -> acc and op }
        return SlackNotificationLogsTable
            .selectAll()
            .where { whereClause }
            .orderBy(SlackNotificationLogsTable.createdAt, SortOrder.DESC)
            .map { with(NotificationRepository) { it.toSlackLogMap() } }
    }
}
