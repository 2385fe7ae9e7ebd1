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
 * Transaction block that executes the agent state updates.
 * Reconciles current status with historical tables, persisting only state transitions.
 *
 * @property agentList Agent states read from the live Jenkins computer metadata.
 * @property instanceId Jenkins host instance ID.
 * @property listener Outer [BuildRunListener] instance to trigger downstream alerts.
 */
class BuildRunListenerSendAgentSnapshotClosure(
    private val agentList: List<BuildRunListener.AgentInfo>,
    private val instanceId: String,
    private val listener: BuildRunListener
) : (Transaction) -> Unit {

    /**
     * Executes agent snapshot analysis within a JetBrains Exposed database [Transaction].
     */
    override fun invoke(transaction: Transaction) {
        for (agent in agentList) {
            val agentId = "$instanceId::${agent.name}"
            val now = Instant.now().toString()

            // Fetch previous status of this agent from the database to detect transitions
            val previousStatus = AgentsTable
                .selectAll()
                .where { AgentsTable.id eq agentId }
                .firstOrNull()?.get(AgentsTable.status)

            // Upsert current agent state
            AgentsTable.upsert {
                it[AgentsTable.id] = agentId
                it[AgentsTable.jenkinsInstanceId] = instanceId
                it[AgentsTable.name] = agent.name
                it[AgentsTable.status] = agent.status
                it[AgentsTable.currentJob] = agent.currentJob
                it[AgentsTable.labels] = agent.labels
                it[AgentsTable.os] = agent.os
                it[AgentsTable.arch] = agent.arch
                it[AgentsTable.executors] = agent.executors
                it[AgentsTable.lastSeenAt] = now
            }

            // Record status transitions only; only ONLINE and OFFLINE statuses are recorded
            val isHistoryEligibleStatus = agent.status == "ONLINE" || agent.status == "OFFLINE"
            if (previousStatus != null && previousStatus != agent.status && isHistoryEligibleStatus) {
                AgentStatusHistoryTable.insert {
                    it[AgentStatusHistoryTable.id] = UUID.randomUUID().toString()
                    it[AgentStatusHistoryTable.agentId] = agentId
                    it[AgentStatusHistoryTable.status] = agent.status
                    it[AgentStatusHistoryTable.changedAt] = LocalDateTime.now()
                }

                // Trigger downstream notifications for disconnected agents
                if (previousStatus != "OFFLINE" && agent.status == "OFFLINE") {
                    try {
                        listener.notificationTrigger.onAgentOffline(agent.name)
                    } catch (ex: Throwable) {
                        BuildRunListener.LOGGER.log(
                            Level.FINE,
                            "[Build Butler Local] Error triggering agent offline notification for ${agent.name}",
                            ex
                        )
                    }
                }
            }
        }
    }
}
