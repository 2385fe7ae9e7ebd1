/*
 * Builds and runs a newest-first email log query inside the caller's transaction, mapping each row
 * through NotificationRepository's toEmailLogMap. Each non-null filter adds one condition, and the
 * conditions are combined with AND.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.EmailLogsTable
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
 * Transaction lambda: loads email logs matching the optional filters, newest first.
 */
internal class NotificationRepositoryGetEmailLogsClosure(private val status: String?, private val ruleId: String?, private val from: String?, private val to: String?) : (Transaction) -> List<Map<String, Any?>> {
    override fun invoke(transaction: Transaction): List<Map<String, Any?>> {
        val conditions = mutableListOf<Op<Boolean>>()
        status?.let { conditions += EmailLogsTable.status eq it }
        ruleId?.let { conditions += EmailLogsTable.emailRuleId eq it }
        from?.let { LocalDate.parse(it.take(10)).atStartOfDay() }?.let { conditions += EmailLogsTable.createdAt greaterEq it }
        // The bound is the next day's midnight with strict less-than, so every entry on the to day
        // is kept.
        to?.let { LocalDate.parse(it.take(10)).plusDays(1).atStartOfDay() }?.let { conditions += EmailLogsTable.createdAt less it }
        // With no filters, Op.TRUE matches every row; calling reduce on an empty list would throw.
        val whereClause = if (conditions.isEmpty()) Op.TRUE else conditions.reduce { acc, op -> acc and op }
        return EmailLogsTable
            .selectAll()
            .where { whereClause }
            .orderBy(EmailLogsTable.createdAt, SortOrder.DESC)
            .map { with(NotificationRepository) { it.toEmailLogMap() } }
    }
}
