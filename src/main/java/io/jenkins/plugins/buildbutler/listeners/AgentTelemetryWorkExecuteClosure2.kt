/*
 * Records one queue capture inside a caller-supplied Exposed transaction: it writes one snapshot
 * summary row, then one item row per map, and each item row carries the snapshot's generated id.
 */
package io.jenkins.plugins.buildbutler.listeners

import io.jenkins.plugins.buildbutler.db.tables.QueueItemsTable
import io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable
import java.time.LocalDateTime
import java.util.UUID
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert

/**
 * Transaction block that inserts a queueSnapshots row and its queueItems rows in one transaction.
 */
internal class AgentTelemetryWorkExecuteClosure2(
    private val queueItems: List<Map<String, Any?>>,
    private val instanceId: String,
) : (Transaction) -> Unit {

    override fun invoke(transaction: Transaction) {
        // The id is generated before any insert so every item row can reference it, and the
        // snapshot row is inserted first.
        val snapshotId = UUID.randomUUID().toString()

        // Save the queue snapshot summary
        QueueSnapshotsTable.insert {
            it[id] = snapshotId
            it[jenkinsInstanceId] = instanceId
            // Depth is the list size, so three maps give 3 even when a map lacks keys; an empty
            // list still writes a snapshot with depth 0.
            it[queueDepth] = queueItems.size
            it[capturedAt] = LocalDateTime.now()
        }

        // Save each queued job as a row linked to the snapshot
        queueItems.forEach { item ->
            QueueItemsTable.insert {
                it[QueueItemsTable.id] = UUID.randomUUID().toString()
                it[QueueItemsTable.snapshotId] = snapshotId
                it[jobName] = item["jobName"] as? String ?: "unknown"
                // Only a boxed Long is read, so an Int value or a missing key stores 0.
                it[waitDurationMs] = (item["waitDurationMs"] as? Long)?.toInt() ?: 0
                it[assignedLabel] = item["assignedLabel"] as? String
                it[causeOfBlockage] = item["causeOfBlockage"] as? String
                it[isStuck] = item["isStuck"] as? Boolean ?: false
                // Each row calls now() separately, so item times can trail the snapshot time
                // slightly.
                it[capturedAt] = LocalDateTime.now()
            }
        }
    }
}
