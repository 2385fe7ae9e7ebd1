package io.jenkins.plugins.buildbutler.collectors

import hudson.model.Run
import hudson.tasks.junit.TestResultAction
import java.util.logging.Logger

/**
 * Collects detailed test data from JUnit test results of a Jenkins build.
 *
 * This collector extracts test names, statuses, durations and failure information
 * for every test case, grouped by suite.
 */
class TestDataCollector {

    companion object {
        private val LOGGER = Logger.getLogger(TestDataCollector::class.java.name)
    }

    /**
     * Collects detailed test data from all test suites in the build's JUnit results.
     *
     * @param run The Jenkins run (build) from which to extract test data.
     * @return A list of TestSuiteData, each containing detailed test case results.
     */
    fun collect(run: Run<*, *>): List<TestSuiteData> {
        // A build without JUnit results, or with a null result, gives an empty list.
        val testResultAction = run.getAction(TestResultAction::class.java) ?: return emptyList()
        val testResult = testResultAction.result ?: return emptyList()

        return testResult.suites.map { suite ->
            val cases = suite.cases.map { case ->
                val tcStatus = when {
                    case.isSkipped -> "SKIPPED"
                    case.isPassed -> "PASSED"
                    case.errorDetails != null -> "FAILED"
                    else -> "ERROR"
                }

                TestCaseData(
                    className = case.className ?: "unknown",
                    testName  = case.name ?: "unknown",
                    status    = tcStatus,
                    duration  = case.duration.toDouble(),
                    errorMessage = case.errorDetails?.take(2000),
                    stackTrace   = case.errorStackTrace?.take(5000)
                )
            }

            // The counts come from the mapped cases, not from the suite's own counters. failCount
            // includes ERROR, so 7 passed, 2 failed and 1 error give failCount 3 of 10.
            TestSuiteData(
                name        = suite.name ?: "default",
                totalCount  = cases.size,
                passCount   = cases.count { it.status == "PASSED" },
                failCount   = cases.count { it.status == "FAILED" || it.status == "ERROR" },
                skipCount   = cases.count { it.status == "SKIPPED" },
                duration    = suite.duration.toDouble(),
                testCases   = cases
            )
        }
    }
}
