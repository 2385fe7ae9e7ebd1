/*
 * Every minute, if the plugin is enabled and the database is initialized, this task snapshots each
 * Jenkins computer and upserts it under the id "<root URL>::<agent name>". It writes a
 * status-history row and may raise an offline notification when the stored status changes. It then
 * stores a queue snapshot and passes per-label queue depths to the notification trigger. The agent
 * pass and the queue pass each have their own catch, so a failure in one does not skip the other.
 * The collector and trigger are created once per instance and reused on every run.
 */
package io.jenkins.plugins.buildbutler.listeners

import hudson.model.AsyncPeriodicWork
import hudson.model.Run
import hudson.model.TaskListener
import io.jenkins.plugins.buildbutler.collectors.QueueCollector
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.AgentStatusHistoryTable
import io.jenkins.plugins.buildbutler.db.tables.AgentsTable
import io.jenkins.plugins.buildbutler.notifications.NotificationTrigger
import jenkins.model.Jenkins
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.upsert
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

open class AgentTelemetryWork : AsyncPeriodicWork("Build Butler Local Agent Telemetry") {

    private val queueCollector = QueueCollector()
    private val notificationTrigger = NotificationTrigger()

    /**
     * The task runs every 60,000 ms.
     */
    override fun getRecurrencePeriod(): Long = TimeUnit.MINUTES.toMillis(1)

    override fun execute(listener: TaskListener) {
        val config = BuildButlerLocalConfiguration.get()
        if (!config.enabled) {
            return
        }

        if (!DatabaseManager.isInitialized()) {
            return
        }

        val jenkins = Jenkins.get()
        // Without a configured root URL, every agent id starts with "unknown::".
        val instanceId = jenkins.rootUrl ?: "unknown"

        // The whole agent list is gathered from Jenkins before the database transaction opens.
        val agentList = jenkins.computers.map { computer ->
            val node = computer.node
            // Branch order decides the status: a connecting computer is UNKNOWN even if it is also
            // offline, and BUILDING applies only to online computers that are not idle.
            val status = when {
                computer.isConnecting -> "UNKNOWN"
                computer.isOffline -> "OFFLINE"
                !computer.isIdle -> "BUILDING"
                else -> "ONLINE"
            }
            // The controller's own computer has an empty name, so it is stored as "built-in"
            // rather than under a blank id suffix.
            val name = if (computer.displayName == "Jenkins" || computer.name == "") "built-in" else computer.name
            // Regular executors are checked before one-off executors, and only the first busy one
            // is used, so currentJob names at most one task.
            val busyExecutor = computer.executors.firstOrNull { it.isBusy }
                ?: computer.oneOffExecutors.firstOrNull { it.isBusy }
            val currentTask = busyExecutor?.currentExecutable
            val currentJob = resolveJobName(currentTask)
            val labels = node?.labelString
            // Reading system properties can throw for a computer; any exception leaves the value
            // null instead of failing the whole snapshot.
            val os = try {
                computer.systemProperties?.get("os.name")?.toString()
            } catch (e: Exception) {
                null
            }
            val arch = try {
                computer.systemProperties?.get("os.arch")?.toString()
            } catch (e: Exception) {
                null
            }
            val executors = computer.numExecutors

            AgentData(name, status, currentJob, labels, os, arch, executors)
        }

        try {
            DatabaseManager.transaction {
                agentList.forEach { agent ->
                    val agentId = "$instanceId::${agent.name}"
                    // Instant.toString gives an ISO-8601 UTC text timestamp.
                    val now = java.time.Instant.now().toString()

                    // Check previous status
                    val previousPoint = AgentsTable.selectAll().where { AgentsTable.id eq agentId }
                        .firstOrNull()
                    // This is null on an agent's first sighting, so no history row is written
                    // then.
                    val previousStatus = previousPoint?.get(AgentsTable.status)

                    // Upsert agent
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

                    // If status changed, insert status history and trigger notifications
                    val historyStatus = when (agent.status) {
                        "ONLINE", "OFFLINE" -> agent.status
                        else -> null
                    }

                    // History needs a known previous status, a change, and a new status of ONLINE
                    // or OFFLINE. For example, BUILDING to ONLINE writes an ONLINE row, while
                    // ONLINE to BUILDING writes nothing.
                    if (previousStatus != null && previousStatus != agent.status && historyStatus != null) {
                        AgentStatusHistoryTable.insert {
                            it[AgentStatusHistoryTable.id] = UUID.randomUUID().toString()
                            it[AgentStatusHistoryTable.agentId] = agentId
                            it[AgentStatusHistoryTable.status] = historyStatus
                            it[AgentStatusHistoryTable.changedAt] = java.time.LocalDateTime.now()
                        }
                        // Trigger agent offline notification (only on offline transitions)
                        if (previousStatus != "OFFLINE" && agent.status == "OFFLINE") {
                            // A failed notification is caught here, so it does not escape the
                            // transaction block or stop the remaining agents.
                            try {
                                notificationTrigger.onAgentOffline(agent.name)
                            } catch (e: Throwable) {
                                LOGGER.log(Level.FINE, "[Build Butler Local] Error sending agent offline notification for ${agent.name}", e)
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // A failure here ends the agent pass for this run, but the queue pass below still
            // runs.
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error upserting agent data", e)
        }

        // Collect queue snapshots every minute
        try {
            val queueItems = queueCollector.collect()
            DatabaseManager.transaction(AgentTelemetryWorkExecuteClosure2(queueItems, instanceId))

            // Evaluate queue alerts from a fresh collect
            try {
                // The queue is collected a second time, so the alert counts can differ from the
                // stored snapshot.
                val queueItems2 = queueCollector.collect()
                val labelDepths = mutableMapOf<String, Int>()
                queueItems2.forEach { item ->
                    val label = item["assignedLabel"] as? String ?: "unlabeled"
                    labelDepths[label] = (labelDepths[label] ?: 0) + 1
                }
                notificationTrigger.onQueueSnapshot(queueItems2.size, labelDepths)
            } catch (e: Throwable) {
                // Alert errors are logged at FINE and do not affect the snapshot already stored.
                LOGGER.log(Level.FINE, "[Build Butler Local] Error evaluating queue alerts", e)
            }
        } catch (e: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error inserting queue snapshot", e)
        }
    }

    /**
     * Follows getParentExecutable by reflection through at most six objects and returns "<job full
     * name> #<build number>" for the first Run found. If the method is missing, a parent is null,
     * or no Run turns up, the result is executable.toString().
     */
    private fun resolveJobName(executable: Any?): String? {
        if (executable == null) return null
        return try {
            // Walk up parent executables (at most 6 levels) until a Run is found
            var current: Any = executable
            var depth = 0
            while (depth < 6) {
                if (current is Run<*, *>) {
                    return "${current.parent.fullName} #${current.number}"
                }
                val getter = current.javaClass.getMethod("getParentExecutable")
                current = getter.invoke(current) ?: break
                depth++
            }
            executable.toString()
        } catch (e: Exception) {
            executable.toString()
        }
    }

    /**
     * One computer's values, gathered outside the transaction and then written as one AgentsTable
     * row.
     */
    private data class AgentData(
        val name: String,
        val status: String,
        val currentJob: String?,
        val labels: String?,
        val os: String?,
        val arch: String?,
        val executors: Int
    )

    companion object {
        private val LOGGER = Logger.getLogger(AgentTelemetryWork::class.java.name)
    }
}
