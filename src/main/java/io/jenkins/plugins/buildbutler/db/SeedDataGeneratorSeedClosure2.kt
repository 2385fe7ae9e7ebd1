/*
 * Generates random seed history, one batch per call, inside a caller-supplied transaction. For
 * each of 25 indices it inserts a build row, its pipeline stages, one test suite and that suite's
 * test cases, in that order. It also appends each build id to the shared list and advances three
 * shared counters. Stage and test outcomes are derived from the build status, so failures line up
 * across tables.
 */
package io.jenkins.plugins.buildbutler.db

import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable
import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import io.jenkins.plugins.buildbutler.db.tables.TestSuitesTable
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.batchInsert
import org.jetbrains.exposed.sql.insert

// Seeds one batch of 25 builds with their stages, test suite and test cases.
internal class SeedDataGeneratorSeedClosure2(
    private val buildBatch: Int,
    private val buildIds: MutableList<String>,
    private val baseTime: LocalDateTime,
    private val buildCount: AtomicReference<Int?>,
    private val stageCount: AtomicReference<Int?>,
    private val testCaseCount: AtomicReference<Int?>,
) : (Transaction) -> Unit {
    override fun invoke(tx: Transaction) {
        // Batch b covers indices b*25 through b*25+24; for example, batch 2 gives 50..74.
        for (i in buildBatch * 25 until (buildBatch + 1) * 25) {
            val buildId = UUID.randomUUID().toString()
            buildIds.add(buildId)

            // Jobs and branches cycle by index, so consecutive builds rotate through both lists.
            val job = SeedDataGenerator.JOBS[i % SeedDataGenerator.JOBS.size]
            val branch = SeedDataGenerator.BRANCHES[i % SeedDataGenerator.BRANCHES.size]
            val status = SeedDataGenerator.weightedRandom(SeedDataGenerator.STATUSES, SeedDataGenerator.STATUS_WEIGHTS)
            // Duration is in milliseconds, between 30 s and 10 min inclusive.
            val duration = (30_000..600_000).random()
            // Builds are spaced 2.4 hours apart by index, with 0–59 random minutes added. For
            // example, i=10 starts 24 hours after baseTime.
            val startedAt = baseTime.plusHours((i * 2.4).toLong()).plusMinutes((0..59).random().toLong())
            // completedAt drops sub-second milliseconds; 45,678 ms adds 45 s.
            val completedAt = startedAt.plusSeconds((duration / 1000).toLong())

            // Build row
            BuildsTable.insert {
                it[BuildsTable.id] = buildId
                it[BuildsTable.jobName] = job
                it[BuildsTable.buildNumber] = 100 + i
                it[BuildsTable.status] = status
                it[BuildsTable.duration] = duration
                it[BuildsTable.startedAt] = startedAt.format(SeedDataGenerator.ISO_FMT)
                it[BuildsTable.completedAt] = completedAt.format(SeedDataGenerator.ISO_FMT)
                it[BuildsTable.branch] = branch
                // A UUID without dashes has 32 hex characters, so take(40) keeps all 32.
                it[BuildsTable.commitSha] = UUID.randomUUID().toString().replace("-", "").take(40)
                it[BuildsTable.parameters] = null
                it[BuildsTable.jenkinsInstanceId] = "seed.buildbutler"
            }
            // The counters must already hold non-null values before invoke, or the !! throws.
            buildCount.set(buildCount.get()!! + 1)

            // Pipeline stages
            val stageRows = SeedDataGenerator.STAGE_NAMES.mapIndexed { idx, name ->
                Triple(name, idx, when {
                    // On FAILURE the second-to-last stage fails, and the next rule also gives the
                    // last stage FAILURE. On UNSTABLE only the last stage carries the build
                    // status.
                    status == "FAILURE" && idx == SeedDataGenerator.STAGE_NAMES.size - 2 -> "FAILURE"
                    idx >= SeedDataGenerator.STAGE_NAMES.size - 1 && status != "SUCCESS" -> status
                    else -> "SUCCESS"
                })
            }
            PipelineStagesTable.batchInsert(stageRows, body = SeedDataGeneratorSeedClosure2x2(buildId))
            stageCount.set(stageCount.get()!! + stageRows.size)

            // Test suite
            val suiteName = "$job-tests"
            val suiteId = UUID.randomUUID().toString()
            // Each suite gets between 8 and 15 tests inclusive.
            val totalTests = (8..15).random()

            var pass = 0
            var fail = 0
            var skip = 0

            val testCases = (0 until totalTests).map { k ->
                val testStatus = when {
                    // A failed build fails its last test, and an unstable build fails its
                    // second-to-last. Other tests are skipped when a draw from 0..100 lands below
                    // 3, about 3 in 101.
                    status == "FAILURE" && k == totalTests - 1 -> "FAILED"
                    status == "UNSTABLE" && k == totalTests - 2 -> "FAILED"
                    (0..100).random() < 3 -> "SKIPPED"
                    else -> "PASSED"
                }

                // These tallies always add up to totalTests, since each status is one of the three
                // branches.
                when (testStatus) {
                    "PASSED" -> pass++
                    "FAILED" -> fail++
                    "SKIPPED" -> skip++
                }

                // No stack trace is set for generated cases.
                TestCaseRow(
                    id = UUID.randomUUID().toString(),
                    suiteId = suiteId,
                    buildId = buildId,
                    className = SeedDataGenerator.TEST_CLASSES[k % SeedDataGenerator.TEST_CLASSES.size],
                    testName = SeedDataGenerator.TEST_METHODS[k % SeedDataGenerator.TEST_METHODS.size],
                    status = testStatus,
                    duration = 0.01 + Math.random() * 5.0,
                    errorMessage = if (testStatus == "FAILED") SeedDataGenerator.ERROR_MESSAGES.random() else null,
                )
            }

            // The suite is inserted before its test cases, which reference suiteId.
            TestSuitesTable.insert {
                it[TestSuitesTable.id] = suiteId
                it[TestSuitesTable.buildId] = buildId
                it[TestSuitesTable.name] = suiteName
                it[TestSuitesTable.totalCount] = totalTests
                it[TestSuitesTable.passCount] = pass
                it[TestSuitesTable.failCount] = fail
                it[TestSuitesTable.skipCount] = skip
                // Suite duration is the sum of the case durations, each between 0.01 and 5.01.
                it[TestSuitesTable.duration] = testCases.sumOf { tc -> tc.duration }
            }

            // Batch insert test cases
            TestCasesTable.batchInsert(testCases, body = SeedDataGeneratorSeedClosure2x4)
            testCaseCount.set(testCaseCount.get()!! + testCases.size)
        }
    }
}
