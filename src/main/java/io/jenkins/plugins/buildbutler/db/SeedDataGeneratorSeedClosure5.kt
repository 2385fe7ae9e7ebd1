/*
 * Seeds ten flaky-test rows inside the caller's Exposed transaction and counts each insert in a
 * shared reference. The insert calls use the current Exposed transaction rather than the
 * parameter. Job, class and method names come from SeedDataGenerator lists, which are cycled by
 * loop index.
 */
package io.jenkins.plugins.buildbutler.db

import io.jenkins.plugins.buildbutler.db.tables.FlakyTestsTable

import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert

internal class SeedDataGeneratorSeedClosure5(
    private val flakyCount: AtomicReference<Int?>,
    private val now: LocalDateTime,
) : (Transaction) -> Unit {
    override fun invoke(transaction: Transaction) {
        // Only the first eight jobs of the combined list are used, and rows cycle through them by
        // index. With eight or more jobs, jobs 0 and 1 each get two of the ten rows.
        val flakyJobs = (SeedDataGenerator.JOBS + SeedDataGenerator.PIPELINE_JOBS).take(8)
        for (i in 0 until 10) {
            val className = SeedDataGenerator.TEST_CLASSES[i % SeedDataGenerator.TEST_CLASSES.size]
            val testName = SeedDataGenerator.TEST_METHODS[i % SeedDataGenerator.TEST_METHODS.size]
            val total = (20..100).random()
            // Failures range from 3 up to 30 or the total, whichever is lower, so the rate never
            // exceeds 1. For example, a total of 20 gives 3..20.
            val failed = (3..minOf(30, total)).random()
            FlakyTestsTable.insert {
                // The id is the UUID with its dashes removed, prefixed by "s-".
                it[id] = "s-${UUID.randomUUID().toString().replace("-", "").take(34)}"
                it[jobName] = flakyJobs[i % flakyJobs.size]
                it[FlakyTestsTable.className] = className
                it[FlakyTestsTable.testName] = testName
                it[flakyRate] = failed.toDouble() / total
                it[totalRuns] = total
                it[failedRuns] = failed
                it[windowDays] = 30
                it[updatedAt] = now.format(SeedDataGenerator.ISO_FMT)
            }
            // The reference must hold a non-null value before invoke, or !! throws.
            flakyCount.set(flakyCount.get()!! + 1)
        }
    }
}
