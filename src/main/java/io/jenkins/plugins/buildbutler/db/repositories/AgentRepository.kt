/*
 * Lists agents with a reliability figure and reports one agent's reliability in detail, both
 * computed from the agent_status_history table. getAgentsWithReliability turns its optional
 * filters into one WHERE clause and adds a 30-day figure to each agent row. getReliability adds
 * the status changes inside the chosen window and a count of OFFLINE entries among them. Both call
 * uptimePercent inside their own DatabaseManager.transaction. uptimePercent is an extension on
 * Transaction, so it can only run inside such a block, and it issues one history query per call,
 * so the list costs one extra query per agent.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.AgentStatusHistoryTable
import io.jenkins.plugins.buildbutler.db.tables.AgentsTable
import java.time.Duration
import java.time.LocalDateTime
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.like
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.selectAll

/**
 * Agents with their reliability: the share of time they were ONLINE, from agent_status_history.
 */
object AgentRepository {

    /**
     * Length in days of the window behind the "reliability" value of every listed agent.
     */
    private const val RELIABILITY_DAYS = 30

    /**
     * Each non-null argument adds one condition: status must match exactly, name and label are
     * substring matches through LIKE with % on both sides, and excludeInstanceId removes that
     * instance's agents.
     */
    fun getAgentsWithReliability(
        status: String?, name: String?, label: String?, excludeInstanceId: String?
    ): List<Map<String, Any?>> = DatabaseManager.transaction {
        val conditions = mutableListOf<Op<Boolean>>()
        if (status != null) conditions.add(AgentsTable.status eq status)
        if (name != null) conditions.add(AgentsTable.name like "%$name%")
        if (label != null) conditions.add(AgentsTable.labels like "%$label%")
        if (excludeInstanceId != null) conditions.add(AgentsTable.jenkinsInstanceId neq excludeInstanceId)
        // reduceOrNull gives null for an empty list, so with no filters the clause is Op.TRUE and
        // every agent is returned. With status and name set, the result is status = s AND name
        // LIKE '%n%'.
        val where = conditions.reduceOrNull { acc, op -> acc and op } ?: Op.TRUE

        AgentsTable.selectAll().where { where }.orderBy(AgentsTable.name, SortOrder.ASC).map { row ->
            val id = row[AgentsTable.id]
            // Keys are plain strings that callers read by name. "reliability" always uses
            // RELIABILITY_DAYS, whatever window a caller later asks for.
            mapOf(
                "id" to id,
                "name" to row[AgentsTable.name],
                "status" to row[AgentsTable.status],
                "currentJob" to row[AgentsTable.currentJob],
                "labels" to row[AgentsTable.labels],
                "os" to row[AgentsTable.os],
                "arch" to row[AgentsTable.arch],
                "executors" to row[AgentsTable.executors],
                "jenkinsInstanceId" to row[AgentsTable.jenkinsInstanceId],
                "jenkinsLabel" to row[AgentsTable.jenkinsLabel],
                "lastSeenAt" to row[AgentsTable.lastSeenAt],
                "reliability" to uptimePercent(id, row[AgentsTable.status], RELIABILITY_DAYS)
            )
        }
    }

    /**
     * Does not fail on an unknown id. name and status are then null, history is empty, and
     * uptimePercent receives a null status, which yields 100.0 when the agent has no rows.
     */
    fun getReliability(agentId: String, days: Int): Map<String, Any?> = DatabaseManager.transaction {
        val agent = AgentsTable.selectAll().where { AgentsTable.id eq agentId }.firstOrNull()
        // Computed apart from the now in uptimePercent, so the listed history and the percentage
        // can cover windows a few milliseconds apart.
        val since = LocalDateTime.now().minusDays(days.toLong())
        val history = AgentStatusHistoryTable.selectAll()
            .where { (AgentStatusHistoryTable.agentId eq agentId) and (AgentStatusHistoryTable.changedAt greaterEq since) }
            .orderBy(AgentStatusHistoryTable.changedAt, SortOrder.ASC)
            .map { mapOf("status" to it[AgentStatusHistoryTable.status], "changedAt" to it[AgentStatusHistoryTable.changedAt].toString()) }
        // offlineEvents counts only history entries inside the window whose status is exactly
        // "OFFLINE". changedAt is rendered with LocalDateTime.toString.
        mapOf(
            "agentId" to agentId,
            "name" to agent?.get(AgentsTable.name),
            "status" to agent?.get(AgentsTable.status),
            "days" to days,
            "uptimePercent" to uptimePercent(agentId, agent?.get(AgentsTable.status), days),
            "offlineEvents" to history.count { it["status"] == "OFFLINE" },
            "history" to history
        )
    }

    /** Percent of the last [days] days the agent was not OFFLINE, walking its status changes. */
    private fun Transaction.uptimePercent(agentId: String, currentStatus: String?, days: Int): Double {
        // Splits the window [now - days, now] at each status change and adds up the stretches
        // whose status is anything other than OFFLINE. Unknown statuses and null therefore count
        // as up.
        val now = LocalDateTime.now()
        val since = now.minusDays(days.toLong())
        // Loads the agent's whole history, not just the window, because the status in force at the
        // window start comes from the last change before it.
        val changes = AgentStatusHistoryTable.selectAll()
            .where { AgentStatusHistoryTable.agentId eq agentId }
            .orderBy(AgentStatusHistoryTable.changedAt, SortOrder.ASC)
            .map { it[AgentStatusHistoryTable.changedAt] to it[AgentStatusHistoryTable.status] }
        // currentStatus matters only here. With no recorded changes at all, OFFLINE gives 0.0 and
        // any other value, including null, gives 100.0.
        if (changes.isEmpty()) return if (currentStatus == "OFFLINE") 0.0 else 100.0

        // The last change at or before since sets the opening status. If every change lies inside
        // the window, the agent is assumed ONLINE from the window start.
        var status = changes.lastOrNull { it.first <= since }?.second ?: "ONLINE"
        var from = since
        var onlineMs = 0L
        // Each change inside the window closes the stretch that began at from. That stretch is
        // counted only if the status before the change was not OFFLINE.
        for ((at, next) in changes.filter { it.first > since }) {
            if (status != "OFFLINE") onlineMs += Duration.between(from, at).toMillis()
            status = next
            from = at
        }
        // The last stretch runs from the final change, or from since, up to now.
        if (status != "OFFLINE") onlineMs += Duration.between(from, now).toMillis()
        // Multiplying by 1000, rounding and dividing by 10 keeps one decimal place. Over 30 days,
        // an agent that went OFFLINE 3 days ago and never returned gives 27/30 → 900 → 90.0, and
        // two thirds up gives 666.67 → 667 → 66.7.
        return Math.round(onlineMs * 1000.0 / Duration.between(since, now).toMillis()) / 10.0
    }
}
