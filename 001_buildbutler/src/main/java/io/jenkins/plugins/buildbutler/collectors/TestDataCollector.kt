package io.jenkins.plugins.buildbutler.collectors

import hudson.model.Run
import hudson.tasks.junit.TestResultAction
import java.util.logging.Logger

/**
 * Extracts structured test results from Jenkins builds (hudson.tasks.junit.TestResultAction).
 */
class TestDataCollector {

    companion object {
        private val LOGGER = Logger.getLogger(TestDataCollector::class.java.name)
    }

    /**
     * Extract test suite data from a Jenkins build's test results.
     */
    fun collect(run: Run<*, *>): List<TestSuiteData> {
        val action = run.getAction(TestResultAction::class.java) ?: return emptyList()
        val result = action.result ?: return emptyList()

        return result.suites.map { suite ->
            val cases = suite.cases.map { case ->
                TestCaseData(
                    className = case.className ?: "unknown",
                    testName = case.name ?: "unknown",
                    status = when {
                        case.isSkipped -> "SKIPPED"
                        case.isPassed -> "PASSED"
                        case.errorDetails != null -> "FAILED"
                        else -> "ERROR"
                    },
                    duration = case.duration.toDouble(),
                    errorMessage = case.errorDetails?.take(2000),
                    stackTrace = case.errorStackTrace?.take(5000)
                )
            }

            TestSuiteData(
                name = suite.name ?: "default",
                totalCount = cases.size,
                passCount = cases.count { it.status == "PASSED" },
                failCount = cases.count { it.status == "FAILED" },
                skipCount = cases.count { it.status == "SKIPPED" },
                duration = suite.duration.toDouble(),
                testCases = cases
            )
        }
    }
}
