/*
 * Builds the queue-item predicate that keeps rows captured at or after since and that also pass
 * the caller's until and seed conditions.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.and

internal class DashboardRootActionDoApiQueueTopJobsDataClosure1x1x3(
    private val since: java.time.LocalDateTime,
    private val untilFilter: Op<Boolean>,
    private val seedFilter: Op<Boolean>,
) : (SqlExpressionBuilder) -> Op<Boolean> {
    /**
     * with(builder) brings greaterEq into scope; the until and seed filters are already Ops, so
     * they are ANDed directly.
     */
    override fun invoke(builder: SqlExpressionBuilder): Op<Boolean> =
        with(builder) { io.jenkins.plugins.buildbutler.db.tables.QueueItemsTable.capturedAt greaterEq since } and untilFilter and seedFilter
}
