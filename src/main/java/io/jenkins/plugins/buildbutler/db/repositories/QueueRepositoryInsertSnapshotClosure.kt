package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.QueueItemsTable
import io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable
import org.jetbrains.exposed.sql.batchInsert
import org.jetbrains.exposed.sql.insert
import java.time.LocalDateTime
import java.util.UUID

/**
 * Inserts a queue snapshot and all associated queue items in a single atomic operation.
 *
 * @property items The queue items to insert, each represented as a map of column values.
 * @property jenkinsInstanceId The Jenkins instance identifier for the snapshot.
 * @property queueDepth The total number of items in the queue.
 */
internal class QueueRepositoryInsertSnapshotClosure(
    private val items: List<Map<String, Any?>>,
    private val jenkinsInstanceId: String,
    private val queueDepth: Int,
) : (org.jetbrains.exposed.sql.Transaction) -> String {
    /**
     * Returns the new snapshot id, which every inserted item references.
     */
    override fun invoke(tx: org.jetbrains.exposed.sql.Transaction): String {
        val snapshotId = UUID.randomUUID().toString()
        // The snapshot and every item share one capturedAt.
        val now = LocalDateTime.now()

        QueueSnapshotsTable.insert {
            it[id] = snapshotId
            it[QueueSnapshotsTable.jenkinsInstanceId] = this@QueueRepositoryInsertSnapshotClosure.jenkinsInstanceId
            // Inside insert the table is the receiver, so a bare queueDepth names the column; the
            // constructor value needs this@.
            it[queueDepth] = this@QueueRepositoryInsertSnapshotClosure.queueDepth
            it[capturedAt] = now
        }

        // Batch insert all queue items using Exposed's built-in batchInsert.
        QueueItemsTable.batchInsert(items) { item ->
            this[QueueItemsTable.id] = item["id"] as? String ?: UUID.randomUUID().toString()
            this[QueueItemsTable.snapshotId] = snapshotId
            // A missing or non-string jobName throws and aborts the whole insert.
            this[QueueItemsTable.jobName] = item["jobName"] as String
            // A missing or non-numeric value throws; toInt() keeps only the low 32 bits of larger
            // values.
            this[QueueItemsTable.waitDurationMs] = (item["waitDurationMs"] as Number).toInt()
            this[QueueItemsTable.assignedLabel] = item["assignedLabel"] as? String
            this[QueueItemsTable.causeOfBlockage] = item["causeOfBlockage"] as? String
            this[QueueItemsTable.isStuck] = item["isStuck"] as? Boolean ?: false
            this[QueueItemsTable.capturedAt] = now
        }

        return snapshotId
    }
}
