package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.SlackNotificationLogsTable
import java.time.LocalDate
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greaterEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.lessEq
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.selectAll

internal class NotificationRepositoryGetSlackLogsClosure(
    private val eventType: String?,
    private val from: String?,
    private val to: String?
) : (Transaction) -> List<Map<String, Any>> {
    override fun invoke(transaction: Transaction): List<Map<String, Any>> {
        val conditions = mutableListOf<Op<Boolean>>()
        eventType?.let { conditions.add(SlackNotificationLogsTable.eventType eq it) }
        from?.let {
            val fromDate = LocalDate.parse(it).atStartOfDay()
            conditions.add(SlackNotificationLogsTable.createdAt greaterEq fromDate)
        }
        to?.let {
            // Upper bound is the start of the following day so the whole 'to' day is covered
            val toDate = LocalDate.parse(it).plusDays(1).atStartOfDay()
            conditions.add(SlackNotificationLogsTable.createdAt lessEq toDate)
        }

        val whereClause = conditions.reduceOrNull { acc, op -> acc and op } ?: Op.TRUE

        return SlackNotificationLogsTable.selectAll()
            .where { whereClause }
            .orderBy(SlackNotificationLogsTable.createdAt, SortOrder.DESC)
            .map { NotificationRepository.toSlackLogMap(it) }
    }
}
