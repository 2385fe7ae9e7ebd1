/*
 * Fills the database with made-up pipeline history for one job, building each of buildsForJob
 * builds in turn. Each build gets a build row, then one stage row per entry in stages, then a
 * suite row plus its test cases per entry in testSuites. One weighted random build status drives
 * the stage and test outcomes. Each build id is added to the shared buildIds list. The three
 * AtomicReference counters are raised after each insert, so they must hold non-null values before
 * invoke runs.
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

/** Inserts builds with their stages, test suites and test cases for one pipeline job. */
internal class SeedDataGeneratorSeedClosure3(
	private val buildsForJob: Int,
	private val buildIds: MutableList<String>,
	private val pipelineBaseTime: LocalDateTime,
	private val buildCount: AtomicReference<Int?>,
	private val stages: List<String>,
	private val stageCount: AtomicReference<Int?>,
	private val testSuites: Map<String, List<String>>,
	private val testCaseCount: AtomicReference<Int?>,
	private val pipelineJob: String,
) : (Transaction) -> Unit {
	override fun invoke(transaction: Transaction) {
		for (bi in 0 until buildsForJob) {
			val buildId = UUID.randomUUID().toString()
			buildIds.add(buildId)
			val branch = SeedDataGenerator.BRANCHES[bi % SeedDataGenerator.BRANCHES.size]
			val status = SeedDataGenerator.weightedRandom(SeedDataGenerator.STATUSES, SeedDataGenerator.STATUS_WEIGHTS)
			val durationMs = (60_000..900_000).random()
			// Builds are spaced 36 hours apart from pipelineBaseTime, plus 0–59 random minutes, so
			// build bi=2 starts 72 hours after the base.
			val startedAt = pipelineBaseTime.plusHours((bi * 36).toLong()).plusMinutes((0..59).random().toLong())
			// Integer division drops the milliseconds, so a duration of 61_500 ms adds 61 seconds.
			val completedAt = startedAt.plusSeconds((durationMs / 1000).toLong())
			
			BuildsTable.insert {
				it[BuildsTable.id] = buildId
				it[jobName] = pipelineJob
				// Build numbers start at 200, so the third build is numbered 202.
				it[buildNumber] = 200 + bi
				it[BuildsTable.status] = status
				it[duration] = durationMs
				it[BuildsTable.startedAt] = startedAt.format(SeedDataGenerator.ISO_FMT)
				it[BuildsTable.completedAt] = completedAt.format(SeedDataGenerator.ISO_FMT)
				it[BuildsTable.branch] = branch
				// A UUID without dashes has 32 hex characters, so take(40) keeps all 32.
				it[commitSha] = UUID.randomUUID().toString().replace("-", "").take(40)
				it[BuildsTable.parameters] = null
				it[jenkinsInstanceId] = "seed.buildbutler"
			}
			// get()!! throws if the counter still holds null.
			buildCount.set(buildCount.get()!! + 1)
			
			// The failing stage is picked from the second half of the list: with 5 stages, 5/2 = 2
			// gives an index from 2 to 4. The stages list must not be empty for a FAILURE build,
			// because random() on an empty range throws.
			val failStageIdx = if (status == "FAILURE") (stages.size / 2 until stages.size).random() else -1
			val pipelineStageRows = stages.mapIndexed { si, stageName ->
				val stageStatus = when {
					status == "FAILURE" && si == failStageIdx -> "FAILURE"
					// Stages after the failing one get NOT_EXECUTED and a duration of 0.
					status == "FAILURE" && si > failStageIdx -> "NOT_EXECUTED"
					status == "UNSTABLE" && si == stages.size - 1 -> "UNSTABLE"
					status == "ABORTED" && si == stages.size - 1 -> "ABORTED"
					else -> "SUCCESS"
				}
				val stageDuration = when {
					stageStatus == "NOT_EXECUTED" -> 0
					// The first keyword that matches wins, so a stage named with both "Test" and
					// "Deploy" gets the test range.
					stageName.contains("Test") || stageName.contains("Load") || stageName.contains("Soak") ->
						(5_000..120_000).random()
					stageName.contains("Deploy") || stageName.contains("Rollout") -> (10_000..90_000).random()
					stageName.contains("Monitor") -> (30_000..300_000).random()
					stageName.contains("Build") || stageName.contains("Docker") -> (8_000..60_000).random()
					else -> (1_000..30_000).random()
				}
				StageRow(stageName, si, stageStatus, stageDuration)
			}
			// SeedDataGeneratorSeedClosure3x2 maps each StageRow to its columns and tags every row
			// with buildId.
			PipelineStagesTable.batchInsert(pipelineStageRows, body = SeedDataGeneratorSeedClosure3x2(buildId))
			stageCount.set(stageCount.get()!! + pipelineStageRows.size)
			
			for ((className, methods) in testSuites) {
				val suiteId = UUID.randomUUID().toString()
				var pass = 0
				var fail = 0
				var skip = 0
				
				val cases = methods.mapIndexed { mi, method ->
					val testStatus = when {
						// In a FAILURE build the last method of every suite fails, so each suite
						// gets failCount of at least 1.
						status == "FAILURE" && mi == methods.size - 1 -> "FAILED"
						// Each branch draws a new number from 0..100, which holds 101 values, so
						// "< 15" is true with odds of 15 in 101.
						status == "FAILURE" && (0..100).random() < 15 -> "FAILED"
						status == "UNSTABLE" && (0..100).random() < 25 -> "FAILED"
						(0..100).random() < 4 -> "SKIPPED"
						(0..100).random() < 2 -> "ERROR"
						else -> "PASSED"
					}
					when (testStatus) {
						"PASSED" -> pass++
						"FAILED", "ERROR" -> fail++
						"SKIPPED" -> skip++
					}
					val dur = when {
						// The class-name keywords choose the duration spread, and the first match
						// wins.
						className.contains("LoadTest") || className.contains("perf") -> 2.0 + Math.random() * 30
						className.contains("ui") || className.contains("Ui") || className.contains(
							"Chrome"
						) || className.contains("Firefox") || className.contains("Safari") -> 1.0 + Math.random() * 15
						className.contains("mobile") || className.contains("Mobile") || className.contains(
							"Ios"
						) || className.contains("Android") -> 3.0 + Math.random() * 20
						else -> 0.05 + Math.random() * 5
					}
					val errMsg = if (testStatus == "FAILED" || testStatus == "ERROR") SeedDataGenerator.ERROR_MESSAGES.random() else null
					val stack = if (testStatus == "FAILED" || testStatus == "ERROR") SeedDataGenerator.STACK_TRACES.random() else null
					SeedDataGeneratorSeed3PipelineTestCase(
						id = UUID.randomUUID().toString(),
						suiteId = suiteId,
						buildId = buildId,
						className = className,
						testName = method,
						status = testStatus,
						duration = dur,
						errorMessage = errMsg,
						stackTrace = stack,
					)
				}
				
				TestSuitesTable.insert {
					it[TestSuitesTable.id] = suiteId
					it[TestSuitesTable.buildId] = buildId
					// The suite name is the simple class name, so "a.b.FooTest" becomes "FooTest".
					it[name] = className.substringAfterLast(".")
					it[totalCount] = cases.size
					it[passCount] = pass
					it[failCount] = fail
					it[skipCount] = skip
					it[TestSuitesTable.duration] = cases.sumOf { c -> c.duration }
				}
				// The cases are inserted after their suite row, and each one carries that suiteId.
				TestCasesTable.batchInsert(cases, body = SeedDataGeneratorSeedClosure3x4)
				testCaseCount.set(testCaseCount.get()!! + cases.size)
			}
		}
	}
}
