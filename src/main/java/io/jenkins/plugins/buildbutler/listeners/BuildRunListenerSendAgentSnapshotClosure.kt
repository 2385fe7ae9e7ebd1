package io.jenkins.plugins.buildbutler.listeners

import io.jenkins.plugins.buildbutler.db.tables.AgentStatusHistoryTable
import io.jenkins.plugins.buildbutler.db.tables.AgentsTable

import java.time.Instant
import java.time.LocalDateTime
import java.util.UUID
import java.util.logging.Level

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.upsert

/**
 * Upserts the latest status for every agent and appends a history row whenever the status
 * changes between two consecutive snapshots. Only changes to ONLINE or OFFLINE are recorded;
 * all other status changes update the live row but are skipped in the history table.
 *
 * When a transition from a non-OFFLINE status to OFFLINE is detected, [BuildRunListener.notificationTrigger]'s
 * `onAgentOffline(agentName)` is fired (only for agents present in the [agentList]).
 */
internal class BuildRunListenerSendAgentSnapshotClosure(
    private val agentList: List<BuildRunListener.AgentInfo>,
    private val instanceId: String,
    private val listener: BuildRunListener,
    private val agentLabel: String?,
) : Function1<Transaction, Unit> {
    override fun invoke(transaction: Transaction) {
        // For each agent, the read of the old status and the upsert run in the same transaction,
        // so the comparison below sees the row as it was before this snapshot.
        agentList.forEach { agent ->
            val agentId = "$instanceId::${agent.name}"
            // One timestamp per agent, so agents later in the list get slightly later `lastSeenAt`
            // values.
            val now = Instant.now().toString()

            // Look up previous status before upsert
            val previousStatus = AgentsTable.selectAll()
                .where { AgentsTable.id eq agentId }
                .firstOrNull()
                ?.get(AgentsTable.status)

            // Upsert current status (always update lastSeenAt and metadata)
            AgentsTable.upsert {
                // The id includes the instance id, so equal agent names on different Jenkins
                // instances stay separate rows.
                it[AgentsTable.id] = agentId
                it[AgentsTable.jenkinsInstanceId] = instanceId
                // The same label is written to every agent in this snapshot.
                it[AgentsTable.jenkinsLabel] = agentLabel
                it[AgentsTable.name] = agent.name
                it[AgentsTable.status] = agent.status
                it[AgentsTable.currentJob] = agent.currentJob
                it[AgentsTable.labels] = agent.labels
                it[AgentsTable.os] = agent.os
                it[AgentsTable.arch] = agent.arch
                it[AgentsTable.executors] = agent.executors
                it[AgentsTable.lastSeenAt] = now
            }

            // Only record history when the agent changes to ONLINE or OFFLINE
            val isSignificantTransition = agent.status == "ONLINE" || agent.status == "OFFLINE"
            // A null previous status means the agent was never stored. Its first appearance writes
            // no history and sends no notification, even when it is OFFLINE.
            if (previousStatus != null && previousStatus != agent.status && isSignificantTransition) {
                AgentStatusHistoryTable.insert {
                    it[AgentStatusHistoryTable.id] = UUID.randomUUID().toString()
                    it[AgentStatusHistoryTable.agentId] = agentId
                    it[AgentStatusHistoryTable.status] = agent.status
                    it[AgentStatusHistoryTable.changedAt] = LocalDateTime.now()
                }

                // Trigger notification on transition to OFFLINE
                if (previousStatus != "OFFLINE" && agent.status == "OFFLINE") {
                    // A notification failure is only logged at FINE. The loop keeps processing the
                    // remaining agents and the transaction is not aborted.
                    try {
                        listener.notificationTrigger.onAgentOffline(agent.name)
                    } catch (t: Throwable) {
                        BuildRunListener.LOGGER.log(
                            Level.FINE,
                            "[Build Butler Local] Error triggering agent offline notification for ${agent.name}",
                            t
                        )
                    }
                }
            }
        }
    }
}
