/*
 * Wraps a prebuilt boolean filter as an Exposed where lambda that ignores its builder argument and
 * returns the captured filter unchanged.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder

internal class DashboardRootActionDoApiDataStatsDataBuildIdsClosure1x1x1(private val seedBuildFilter: Op<Boolean>) : (SqlExpressionBuilder) -> Op<Boolean> {
    override fun invoke(where: SqlExpressionBuilder): Op<Boolean> {
        return seedBuildFilter
    }
}
