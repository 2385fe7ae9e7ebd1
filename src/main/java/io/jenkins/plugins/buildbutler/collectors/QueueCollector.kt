/*
 * Takes a snapshot of the Jenkins build queue as one map per waiting item. Each map holds the
 * item's display name, how long it has waited, its assigned label, why it is blocked and whether
 * it is stuck. Any exception is logged at FINE and yields an empty list.
 */
package io.jenkins.plugins.buildbutler.collectors

import hudson.model.Queue
import jenkins.model.Jenkins
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Collect build queue data from Jenkins.
 * Returns a list of maps with queue information.
 */
class QueueCollector {

    companion object {
        private val LOGGER = Logger.getLogger(QueueCollector::class.java.name)
    }

    fun collect(): List<Map<String, Any?>> {
        return try {
            val queue = Jenkins.get().queue
            val items = queue.items
            items.map { item ->
                mapOf(
                    "jobName" to (item.task.fullDisplayName ?: item.task.name),
                    "waitDurationMs" to (System.currentTimeMillis() - item.inQueueSince),
                    "assignedLabel" to item.assignedLabel?.name,
                    "causeOfBlockage" to item.causeOfBlockage?.shortDescription,
                    "isStuck" to item.isStuck
                )
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "Build Butler Local: error collecting queue items", e)
            emptyList()
        }
    }
}
