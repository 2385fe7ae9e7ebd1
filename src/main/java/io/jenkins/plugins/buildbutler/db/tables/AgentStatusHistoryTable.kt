package io.jenkins.plugins.buildbutler.db.tables

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

/**
 * Append-log of agent status transitions.
 *
 * Each row records when an agent moved into [status] at [changedAt]. Rows with
 * [isSeed] = `true` are seed entries rather than live-captured transitions.
 */
object AgentStatusHistoryTable : Table("agent_status_history") {
    val id = varchar("id", 36)
    /**
     * Foreign key, so an agents row with this id must exist before its history is written.
     */
    val agentId = text("agent_id").references(AgentsTable.id)
    val status = varchar("status", 50)
    val organizationId = text("organization_id").nullable()
    val isSeed = bool("is_seed").default(false)
    /**
     * Filled by the database clock when an insert leaves it out.
     */
    val changedAt = datetime("changed_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)

    init {
        // Leads with agentId, so one agent's transitions can be read in changedAt order.
        index(
            isUnique = false,
            columns =
                arrayOf<Column<*>>(
                    agentId,
                    changedAt,
                ),
        )
    }
}
