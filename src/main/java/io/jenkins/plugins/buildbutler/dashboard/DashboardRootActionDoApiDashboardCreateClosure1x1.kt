/*
 * Inserts one dashboard row from a request JSON body, a panels string the caller has already
 * built, and a timestamp the caller supplies. It is a function of an Exposed Transaction, so it
 * can be passed where a transaction block is expected. The insert statement is returned after it
 * runs.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.DashboardsTable
import java.time.LocalDateTime
import net.sf.json.JSONObject
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.statements.InsertStatement

/** Inserts a new dashboard row. Returns the executed InsertStatement. */
internal class DashboardRootActionDoApiDashboardCreateClosure1x1(
    private val dashboardId: String,
    private val body: JSONObject,
    private val panelsStr: String,
    private val now: LocalDateTime
) : Function1<Transaction, InsertStatement<Number>> {
    override fun invoke(transaction: Transaction): InsertStatement<Number> {
        return DashboardsTable.insert {
            it[DashboardsTable.id] = dashboardId
            // json-lib's getString throws when "name" is missing, so a body without a name fails
            // before any row is written.
            it[DashboardsTable.name] = body.getString("name")
            // A missing, empty or whitespace-only description is stored as NULL rather than as
            // text.
            it[DashboardsTable.description] =
                if (body.has("description") && !body.getString("description").isNullOrBlank()) body.getString("description") else null
            it[DashboardsTable.panels] = panelsStr
            // createdAt and updatedAt both take the same now value, so a freshly inserted row has
            // equal timestamps.
            it[DashboardsTable.createdAt] = now
            it[DashboardsTable.updatedAt] = now
        }
    }
}
