/*
 * Joins three prebuilt Boolean conditions into one predicate that holds only when the date range,
 * seed filter and not-archived checks all hold.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.and

internal class DashboardRootActionDoApiPipelineDurationsDataRowsClosure1x1x3(
    private val dateRange: Op<Boolean>,
    private val seedFilter: Op<Boolean>,
    private val notArchived: Op<Boolean>,
) : (SqlExpressionBuilder) -> Op<Boolean> {
    /**
     * The builder is unused because all three parts arrive as finished Op values and only need
     * ANDing.
     */
    override fun invoke(builder: SqlExpressionBuilder): Op<Boolean> = dateRange and seedFilter and notArchived
}
