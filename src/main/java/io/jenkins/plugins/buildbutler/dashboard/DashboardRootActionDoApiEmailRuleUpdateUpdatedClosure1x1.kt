/*
 * Applies a partial update to one email rule row inside an Exposed transaction, keyed by the id
 * given at construction. Only fields present as keys in the JSON body are written, and updatedAt
 * is stamped on every call.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.EmailRulesTable
import java.time.LocalDateTime
import net.sf.json.JSONObject
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.update

internal class DashboardRootActionDoApiEmailRuleUpdateUpdatedClosure1x1(private val id: String?, private val body: JSONObject) : (Transaction) -> Int {
    override fun invoke(tx: Transaction): Int {
        // Returns the number of rows matched. A null id throws before the update runs. A body of
        // only {"isActive":false} changes isActive and updatedAt alone.
        return EmailRulesTable.update({ EmailRulesTable.id eq id!! }) {
            if (body.has("name")) it[name] = body.getString("name")
            if (body.has("jobPattern")) it[jobPattern] = body.getString("jobPattern")
            if (body.has("recipients")) it[recipients] = body.getString("recipients")
            if (body.has("fromAddress")) it[fromAddress] = body.getString("fromAddress")
            if (body.has("subjectTemplate")) it[subjectTemplate] = body.getString("subjectTemplate")
            if (body.has("bodySections")) it[bodySections] = body.getString("bodySections")
            if (body.has("consoleLogLines")) it[consoleLogLines] = body.getInt("consoleLogLines")
            if (body.has("isActive")) it[isActive] = body.getBoolean("isActive")
            it[updatedAt] = LocalDateTime.now()
        }
    }
}
