/*
 * Writes one queue snapshot row plus one row per queued item inside an Exposed transaction,
 * linking every item to the snapshot through a generated id. Being a (Transaction) -> Unit, an
 * instance can be passed wherever a transaction block is expected.
 */
package io.jenkins.plugins.buildbutler.listeners

import io.jenkins.plugins.buildbutler.db.tables.QueueItemsTable
import io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable

import java.time.LocalDateTime
import java.util.UUID

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert

/**
 * Transaction that records a queue snapshot and its items.
 */
internal class BuildRunListenerSendAgentSnapshotClosure2(
    private val queueItems: List<Map<String, Any?>>,
    private val instanceId: String
) : (Transaction) -> Unit {
    override fun invoke(transaction: Transaction) {
        // The id is made here, not by the database, so the same value can be written into each
        // item row below.
        val snapshotId = UUID.randomUUID().toString()

        // Insert snapshot record
        QueueSnapshotsTable.insert {
            it[id] = snapshotId
            it[jenkinsInstanceId] = instanceId
            // An empty list still inserts a snapshot with depth 0 and no item rows.
            it[queueDepth] = queueItems.size
            it[capturedAt] = LocalDateTime.now()
        }

        // Insert each queue item
        for (item in queueItems) {
            QueueItemsTable.insert {
                it[id] = UUID.randomUUID().toString()
                it[QueueItemsTable.snapshotId] = snapshotId
                it[jobName] = (item["jobName"] as? String) ?: "unknown"
                // Only a Long is read; an Int or missing value becomes 0, and toInt() truncates
                // values outside Int range.
                it[waitDurationMs] = ((item["waitDurationMs"] as? Long) ?: 0L).toInt()
                it[assignedLabel] = item["assignedLabel"] as? String
                it[causeOfBlockage] = item["causeOfBlockage"] as? String
                it[isStuck] = (item["isStuck"] as? Boolean) ?: false
                it[capturedAt] = LocalDateTime.now()
            }
        }
    }
}
