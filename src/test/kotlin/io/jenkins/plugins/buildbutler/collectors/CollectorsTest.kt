package io.jenkins.plugins.buildbutler.collectors

import hudson.tasks.junit.CaseResult
import hudson.tasks.junit.SuiteResult
import hudson.tasks.junit.TestResult
import hudson.tasks.junit.TestResultAction
import org.jenkinsci.plugins.workflow.actions.ErrorAction
import org.jenkinsci.plugins.workflow.actions.LabelAction
import org.jenkinsci.plugins.workflow.actions.TimingAction
import org.jenkinsci.plugins.workflow.cps.nodes.StepEndNode
import org.jenkinsci.plugins.workflow.cps.nodes.StepStartNode
import org.jenkinsci.plugins.workflow.flow.FlowExecution
import org.jenkinsci.plugins.workflow.graph.FlowNode
import org.jenkinsci.plugins.workflow.job.WorkflowJob
import org.jenkinsci.plugins.workflow.job.WorkflowRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CollectorsTest {
    private val run = WorkflowRun(WorkflowJob("team/app"), 7)

    @Test
    fun `test results become suites with a status per case`() {
        run.addAction(TestResultAction(TestResult(listOf(SuiteResult("unit", 2.5f, listOf(
            CaseResult("a.A", "passes", 1f, false, null, null),
            CaseResult("a.A", "fails", 1f, false, "expected 1", "at a.A"),
            CaseResult("a.B", "skipped", 0f, true, null, null),
            CaseResult("a.B", "errors", 0.5f, false, null, "NullPointerException")
        ))))))

        val suite = TestDataCollector().collect(run).single()
        assertEquals(listOf("PASSED", "FAILED", "SKIPPED", "ERROR"), suite.testCases.map { it.status })
        assertEquals(listOf(4, 1, 1, 1), listOf(suite.totalCount, suite.passCount, suite.failCount, suite.skipCount))
        assertEquals("expected 1", suite.testCases[1].errorMessage)
    }

    @Test
    fun `stages come in order with durations and a failure inside a stage`() {
        val start = FlowNode("2", emptyList())
        val build = StepStartNode("3", listOf(start), true).apply {
            addAction(LabelAction("Build")); addAction(TimingAction(10_000))
        }
        val buildEnd = StepEndNode("5", build, listOf(FlowNode("4", listOf(build)))).apply { addAction(TimingAction(11_000)) }
        val test = StepStartNode("6", listOf(buildEnd), true).apply {
            addAction(LabelAction("Test")); addAction(TimingAction(11_000))
        }
        val failing = FlowNode("7", listOf(test)).apply { addAction(ErrorAction(RuntimeException("boom"))) }
        val testEnd = StepEndNode("8", test, listOf(failing)).apply { addAction(TimingAction(11_500)) }
        run.execution = FlowExecution(listOf(testEnd))

        assertEquals(
            listOf(StageData("Build", 0, "SUCCESS", 1000), StageData("Test", 1, "FAILURE", 500)),
            PipelineStageCollector().collect(run)
        )
    }
}
