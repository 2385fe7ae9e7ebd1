/*
 * Lists every dashboard with the most recently updated first, reducing each row to a map of its
 * id, name, description, panel count and text timestamps. The panel count comes from parsing the
 * stored panels JSON as a list, so the full panel data never leaves the query.
 */
package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.jenkins.plugins.buildbutler.db.tables.DashboardsTable
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.selectAll

/** Returns a list of dashboards as a list of maps. */
internal object DashboardRootActionDoApiDashboardsDataClosure1x1 : Function1<Transaction, List<Map<String, Any?>>> {
    override fun invoke(transaction: Transaction): List<Map<String, Any?>> {
        return DashboardsTable.selectAll().orderBy(DashboardsTable.updatedAt, SortOrder.DESC).map { row ->
            val panelJsonStr = row[DashboardsTable.panels]
            // Any parse failure yields 0. Malformed text gives 0, and "[{},{}]" gives 2. Input
            // that parses to JSON null makes the size call throw, and that is caught too, giving
            // 0.
            val panelCount = try {
                val gson = Gson()
                // The anonymous TypeToken subclass captures the generic List type, which Gson
                // needs to deserialize into a list.
                val listType = object : TypeToken<List<Any>>() {}.type
                val panels = gson.fromJson<List<*>>(panelJsonStr, listType)
                panels.size
            } catch (e: Exception) { 0 }
            // The timestamps are turned into text with toString; for LocalDateTime this is
            // ISO-8601 text.
            mapOf(
                "id" to row[DashboardsTable.id],
                "name" to row[DashboardsTable.name],
                "description" to row[DashboardsTable.description],
                "panelCount" to panelCount,
                "createdAt" to row[DashboardsTable.createdAt].toString(),
                "updatedAt" to row[DashboardsTable.updatedAt].toString()
            )
        }
    }
}
