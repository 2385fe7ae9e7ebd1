/*
 * Applies a partial update to the dashboard row matching dashboardId, writing only the fields
 * present in the JSON body, and returns the affected row count.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.DashboardsTable
import java.time.LocalDateTime
import net.sf.json.JSONObject
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.update

/** Updates a dashboard row. Returns the number of updated rows. */
internal class DashboardRootActionDoApiDashboardUpdateUpdatedClosure1x1(
    private val dashboardId: String,
    private val body: JSONObject
) : Function1<Transaction, Int> {
    override fun invoke(transaction: Transaction): Int {
        return DashboardsTable.update({ DashboardsTable.id eq dashboardId }) {
            // A key that is absent leaves its column unchanged, while a key that is present
            // overwrites it.
            if (body.has("name")) it[DashboardsTable.name] = body.getString("name")
            if (body.has("description")) it[DashboardsTable.description] = body.optString("description", null)
            // Panels are written as the body's string value with no blank check, unlike
            // description on create.
            if (body.has("panels")) it[DashboardsTable.panels] = body.getString("panels")
            // updatedAt is bumped on every call, even when the body holds none of the optional
            // keys.
            it[DashboardsTable.updatedAt] = LocalDateTime.now()
        }
    }
}
