/*
 * Checks that TestDataCollector turns the JUnit TestResultAction of a run into a single suite with
 * one status per case and the suite's counts.
 */
package io.jenkins.plugins.buildbutler.collectors

import hudson.tasks.junit.CaseResult
import hudson.tasks.junit.SuiteResult
import hudson.tasks.junit.TestResult
import hudson.tasks.junit.TestResultAction
import org.jenkinsci.plugins.workflow.job.WorkflowJob
import org.jenkinsci.plugins.workflow.job.WorkflowRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CollectorsTest {
    private val run = WorkflowRun(WorkflowJob("team/app"), 7)

    @Test
    fun `test results become suites with a status per case`() {
        // The assertions below show how status is chosen: skipped gives SKIPPED, an error message
        // gives FAILED, and a stack trace without a message gives ERROR. ERROR counts toward
        // failCount, so 4 cases give 1 pass, 2 failures and 1 skip.
        run.addAction(TestResultAction(TestResult(listOf(SuiteResult("unit", 2.5f, listOf(
            CaseResult("a.A", "passes", 1f, false, null, null),
            CaseResult("a.A", "fails", 1f, false, "expected 1", "at a.A"),
            CaseResult("a.B", "skipped", 0f, true, null, null),
            CaseResult("a.B", "errors", 0.5f, false, null, "NullPointerException")
        ))))))

        val suite = TestDataCollector().collect(run).single()
        assertEquals(listOf("PASSED", "FAILED", "SKIPPED", "ERROR"), suite.testCases.map { it.status })
        assertEquals(listOf(4, 1, 2, 1), listOf(suite.totalCount, suite.passCount, suite.failCount, suite.skipCount))
        assertEquals("expected 1", suite.testCases[1].errorMessage)
    }
}
