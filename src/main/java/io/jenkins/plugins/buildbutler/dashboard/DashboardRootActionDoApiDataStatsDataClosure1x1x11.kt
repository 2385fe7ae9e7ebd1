/*
 * Hands back the captured seed-build filter condition as is, without using the
 * SqlExpressionBuilder it is given.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder

internal class DashboardRootActionDoApiDataStatsDataClosure1x1x11(private val seedBuildFilter: Op<Boolean>) : Function1<SqlExpressionBuilder, Op<Boolean>> {
    override fun invoke(param: SqlExpressionBuilder): Op<Boolean> {
        return seedBuildFilter
    }
}
