/*
 * Seeds one day of queue history inside the caller's Exposed transaction: a random number of queue
 * snapshots, each with zero or more queue items. The day is queueBaseTime shifted by dayOffset.
 * Weekends get fewer snapshots, narrower hours and smaller queues. Items are built first as
 * QueueItemRow values and then batch-inserted under their snapshot's id, with both tables sharing
 * the capture time. Running totals go into the two shared references, which must start non-null.
 */
package io.jenkins.plugins.buildbutler.db

import io.jenkins.plugins.buildbutler.db.tables.QueueItemsTable
import io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable

import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.batchInsert
import org.jetbrains.exposed.sql.insert

internal class SeedDataGeneratorSeedClosure6(
    private val queueBaseTime: LocalDateTime,
    private val dayOffset: Int,
    private val snapshotCount: AtomicReference<Int?>,
    private val queueItemCount: AtomicReference<Int?>,
) : (Transaction) -> Unit {
    override fun invoke(transaction: Transaction) {
        val day = queueBaseTime.plusDays(dayOffset.toLong()).toLocalDate()
        // DayOfWeek values run from Monday=1 to Sunday=7, so 6 and 7 are Saturday and Sunday.
        val isWeekend = day.dayOfWeek.value >= 6
        val snapshotsPerDay = if (isWeekend) (2..4).random() else (4..8).random()

        for (s in 0 until snapshotsPerDay) {
            val hour = if (isWeekend) (10..18).random() else (7..20).random()
            val minute = (0..59).random()
            val captureTime = day.atTime(hour, minute)
            // Weekday hours 9–17 allow up to 6 items, other weekday hours allow 3, and weekends
            // allow 2. The item count is drawn from 0 up to this cap, and the snapshot's depth
            // records it.
            val maxItems = if (isWeekend) 2 else if (hour in 9..17) 6 else 3
            val itemCount = (0..maxItems).random()
            val snapshotId = UUID.randomUUID().toString()

            QueueSnapshotsTable.insert {
                it[id] = snapshotId
                it[jenkinsInstanceId] = "seed.buildbutler"
                it[queueDepth] = itemCount
                it[QueueSnapshotsTable.capturedAt] = captureTime
            }
            snapshotCount.set(snapshotCount.get()!! + 1)

            if (itemCount > 0) {
                val queueRows = (0 until itemCount).map {
                    // Mostly short waits, with a small tail of long (stuck) ones
                    val random = (0..100).random()
                    // The draw covers 0..100, which is 101 values. Of these, 51 give 5–30 s, 30
                    // give 30–120 s, 15 give 2–5 min, and 5 give 5–10 min.
                    val waitMs = when {
                        random < 51 -> (5000..30000).random()

                        random < 81 -> (30000..120000).random()

                        random < 96 -> (120000..300000).random()

                        else -> (300000..600000).random()
                    }
                    // Only waits above 300000 ms count as stuck, so a wait of exactly 300000 is
                    // not stuck.
                    val isStuck = waitMs > 300000
                    // About 70 of 101 draws get a label. Stuck items always get a non-null
                    // blockage cause, while others draw any entry of BLOCKAGE_CAUSES, including
                    // null if the list holds one.
                    QueueItemRow(
                        waitMs = waitMs,
                        isStuck = isStuck,
                        label = if ((0..100).random() < 70) SeedDataGenerator.QUEUE_LABELS.random() else null,
                        blockage = if (isStuck) SeedDataGenerator.BLOCKAGE_CAUSES.filterNotNull().random() else SeedDataGenerator.BLOCKAGE_CAUSES.random(),
                    )
                }
                // Each row gets a fresh id, a random job from JOBS, and the snapshot's id and
                // capture time, which link it to the snapshot inserted above.
                QueueItemsTable.batchInsert(queueRows) { row ->
                    this[QueueItemsTable.id] = UUID.randomUUID().toString()
                    this[QueueItemsTable.snapshotId] = snapshotId
                    this[QueueItemsTable.jobName] = SeedDataGenerator.JOBS.random()
                    this[QueueItemsTable.waitDurationMs] = row.waitMs
                    this[QueueItemsTable.assignedLabel] = row.label
                    this[QueueItemsTable.causeOfBlockage] = row.blockage
                    this[QueueItemsTable.isStuck] = row.isStuck
                    this[QueueItemsTable.capturedAt] = captureTime
                }
                // Adds the whole batch size at once. Snapshots with zero items skip both the
                // insert and this count.
                queueItemCount.set(queueItemCount.get()!! + queueRows.size)
            }
        }
    }
}
