/*
 * Builds a per-test pass/fail history across the most recent builds of one job. It fetches up to
 * historyLimit builds newest first and loads all their test cases in one IN query. It then groups
 * statuses by class and test name and derives reliability and a flakiness flag, with each history
 * laid out oldest first. Every response carries success true.
 */
package io.jenkins.plugins.buildbutler.dashboard

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.TransactionManager

class DashboardRootActionDoApiTestEnrichmentClosure1x1(
    private val seedFilter: String,
    private val historyLimit: Int,
    private val jobName: String,
) : (Transaction) -> Map<String, Any?> {
    override fun invoke(transaction: Transaction): Map<String, Any?> {
        val conn = TransactionManager.current().connection
        // Recent builds for this job, respecting the seed filter
        val buildsSql = """
                    SELECT id, build_number FROM builds b
                    WHERE job_name = ? $seedFilter
                    ORDER BY build_number DESC
                    LIMIT $historyLimit
                """.trimIndent()
        val buildsStmt = conn.prepareStatement(buildsSql, false)
        buildsStmt.set(1, jobName)
        val buildsRs = buildsStmt.executeQuery()
        val limitedBuildIds = mutableListOf<String>()
        val buildNumbers = mutableListOf<Int>()
        while (buildsRs.next()) {
            limitedBuildIds.add(buildsRs.getString("id"))
            buildNumbers.add(buildsRs.getInt("build_number"))
        }

        // A job with no matching builds returns empty lists instead of running an IN query with no
        // placeholders.
        if (limitedBuildIds.isEmpty()) {
            return mapOf<String, Any?>("success" to true, "data" to mapOf("tests" to emptyList<String>(), "builds" to emptyList<String>()))
        }

        // One query: all test cases for these builds
        val placeholders = limitedBuildIds.joinToString(",") { "?" }
        val testsSql = """
                    SELECT tc.class_name, tc.test_name, tc.status, tc.build_id
                    FROM test_cases tc
                    WHERE tc.build_id IN ($placeholders)
                """.trimIndent()
        val testsStmt = conn.prepareStatement(testsSql, false)
        // JDBC parameters are 1-based, so the build id at list index 0 binds to parameter 1.
        limitedBuildIds.forEachIndexed { idx, bid -> testsStmt.set(idx + 1, bid) }
        val testsRs = testsStmt.executeQuery()

        // Group: class_name::test_name → { build_id → status }
        val testMap = mutableMapOf<String, MutableMap<String, String>>()
        while (testsRs.next()) {
            val fullName = "${testsRs.getString("class_name")}::${testsRs.getString("test_name")}"
            val bid = testsRs.getString("build_id")
            val status = testsRs.getString("status")

            // If one build holds two rows with the same class and test name, the later row's
            // status replaces the earlier one.
            testMap.getOrPut(fullName) { mutableMapOf() }[bid] = status
        }

        // Build the response — oldest first
        val reversedBuildIds = limitedBuildIds.reversed()
        val tests = testMap.map { (fullName, statusMap) ->
            val parts = fullName.split("::", limit = 2)
            val className = parts[0]
            val testName = if (parts.size > 1) parts[1] else ""
            // Holds one entry per fetched build, aligned with the reversed build-number list;
            // builds where the test did not appear show ABSENT.
            val history = reversedBuildIds.map { statusMap[it] ?: "ABSENT" }

            // A run is any build where the test appeared, so statuses other than PASSED, FAILED or
            // ERROR lower reliability without counting as failures.
            val totalRuns = statusMap.size
            val passedRuns = statusMap.values.count { it == "PASSED" }
            val failedRuns = statusMap.values.count { it in listOf("FAILED", "ERROR") }

            // The result is truncated, so 2 passes out of 3 runs gives 66.
            val reliability = if (totalRuns > 0) ((passedRuns.toDouble() / totalRuns) * 100).toInt() else 100

            // Counts status flips between adjacent builds. A pair is skipped when either build
            // lacks the test, so ABSENT gaps never count as changes.
            val statusChanges = reversedBuildIds.zipWithNext().count { (a, b) ->
                val sa = statusMap[a]; val sb = statusMap[b]
                sa != null && sb != null && sa != sb
            }
            val isFlaky = totalRuns >= 2 && passedRuns > 0 && failedRuns > 0 && (statusChanges >= 3 || reliability < 80)

            mapOf(
                "className" to className,
                "testName" to testName,
                "history" to history,
                "reliability" to reliability,
                "isFlaky" to isFlaky,
                "totalRuns" to totalRuns,
                "passedRuns" to passedRuns,
                "failedRuns" to failedRuns,
            )
        }

        return mapOf(
            "success" to true,
            "data" to mapOf("tests" to tests, "builds" to buildNumbers.reversed())
        )
    }
}
