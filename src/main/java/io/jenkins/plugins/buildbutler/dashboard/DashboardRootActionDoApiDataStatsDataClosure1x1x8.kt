/*
 * Returns the captured agent filter as an Exposed where lambda; the SqlExpressionBuilder argument
 * is never read, so each call yields the same condition.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder

internal class DashboardRootActionDoApiDataStatsDataClosure1x1x8(private val seedAgentFilter: Op<Boolean>) : (SqlExpressionBuilder) -> Op<Boolean> {
    override fun invoke(where: SqlExpressionBuilder): Op<Boolean> {
        return seedAgentFilter
    }
}
