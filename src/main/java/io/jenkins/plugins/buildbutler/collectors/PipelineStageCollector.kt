/*
 * Turns a Pipeline build into an ordered list of StageData records. collect walks the flow graph
 * once with a depth-first scan from the current heads and indexes step end nodes by their start
 * node id. It then replays the nodes oldest-first and emits one record for each labelled body
 * start node. Duration comes from timing actions on the start node and its matching end node.
 * Status comes from error or warning actions on those two nodes or on nodes whose numeric ids fall
 * between them.
 */
package io.jenkins.plugins.buildbutler.collectors

import hudson.model.Run
import org.jenkinsci.plugins.workflow.actions.ErrorAction
import org.jenkinsci.plugins.workflow.actions.LabelAction
import org.jenkinsci.plugins.workflow.actions.TimingAction
import org.jenkinsci.plugins.workflow.actions.WarningAction
import org.jenkinsci.plugins.workflow.cps.nodes.StepEndNode
import org.jenkinsci.plugins.workflow.cps.nodes.StepStartNode
import org.jenkinsci.plugins.workflow.graph.FlowNode
import org.jenkinsci.plugins.workflow.graphanalysis.DepthFirstScanner
import org.jenkinsci.plugins.workflow.job.WorkflowRun
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Collect Pipeline stage data from WorkflowRun.
 *
 * Stages are StepStartNode body nodes with a LabelAction; their end nodes are
 * matched via StepEndNode, and errors are also looked up on the nodes in between.
 */
class PipelineStageCollector {

    companion object {
        private val LOGGER = Logger.getLogger(PipelineStageCollector::class.java.name)
    }

    /**
     * Returns an empty list for non-Pipeline runs, runs without an execution, or executions with
     * no heads; otherwise returns stages in execution order, with stageOrder counting from 0.
     */
    fun collect(run: Run<*, *>): List<StageData> {
        if (run !is WorkflowRun) return emptyList()

        val execution = run.execution ?: return emptyList()
        val stages = mutableListOf<StageData>()

        try {
            val scanner = DepthFirstScanner()
            val heads = execution.currentHeads
            if (heads.isEmpty()) return emptyList()
            scanner.setup(heads)

            val allNodes = mutableListOf<FlowNode>()
            // The scan is stored in a list because it is traversed three times: once for end
            // nodes, once in reverse for stages, and again for each stage in the id range check.
            scanner.forEach { allNodes.add(it) }

            // Build a map of StepStartNode ID -> StepEndNode for duration calculation.
            val endNodeMap = mutableMapOf<String, FlowNode>()
            for (node in allNodes) {
                if (node is StepEndNode) {
                    // Keyed by the start node id so each stage start below finds its end node with
                    // one map lookup.
                    val startNode = node.startNode as StepStartNode
                    endNodeMap[startNode.id] = node
                }
            }

            // Incremented only when a stage is added, so skipped unlabelled nodes leave no gaps in
            // stageOrder.
            var order = 0
            // DepthFirstScanner returns nodes from current heads backward to start.
            // Reverse for execution order (oldest first).
            for (node in allNodes.reversed()) {
                // Only StepStartNode body nodes are processed
                if (node is StepStartNode && node.isBody) {
                    // Body start nodes without a label, or whose label has no display name, are
                    // skipped.
                    val labelAction = node.getAction(LabelAction::class.java) ?: continue
                    val stageName = labelAction.displayName ?: continue

                    // Calculate duration from TimingAction
                    var duration: Long = 0
                    val startTiming = node.getAction(TimingAction::class.java)
                    // Null when no end node has been seen for this start, which selects the
                    // fallback duration below and skips the in-between scan.
                    val endNode = endNodeMap[node.id] as? StepEndNode
                    val endTiming = endNode?.getAction(TimingAction::class.java)
                    // Example: start timing 1000 and end timing 4500 give 3500 ms; with no end
                    // node, a build started at 0 whose run.duration is 6000 gives 0 + 6000 - 1000
                    // = 5000 ms. Without start timing the duration stays 0.
                    if (startTiming != null && endTiming != null) {
                        // Both start and end have timing -- use startTime difference
                        duration = endTiming.startTime - startTiming.startTime
                    } else if (startTiming != null) {
                        // Only start timing available -- estimate from build start
                        duration = run.startTimeInMillis + run.duration - startTiming.startTime
                    }

                    // Determine stage status
                    var hasError = node.getAction(ErrorAction::class.java) != null ||
                                   endNode?.getAction(ErrorAction::class.java) != null
                    var hasWarning = node.getAction(WarningAction::class.java) != null ||
                                     endNode?.getAction(WarningAction::class.java) != null

                    // Scan the nodes whose ids lie strictly between the start and end
                    // node ids for ErrorAction / WarningAction.
                    if (!hasError && endNode != null) {
                        try {
                            // Flow node ids are strings, and a non-numeric id on either end skips
                            // this scan. min and max keep the range correct whichever id is
                            // larger; for example, ids 5 and 12 check nodes 6 through 11.
                            val startIntId = node.id.toIntOrNull()
                            val endIntId = endNode.id.toIntOrNull()

                            if (startIntId != null && endIntId != null) {
                                val rangeMin = minOf(startIntId, endIntId)
                                val rangeMax = maxOf(startIntId, endIntId)

                                for (scanNode in allNodes) {
                                    val nodeIntId = scanNode.id.toIntOrNull() ?: continue
                                    if (nodeIntId in (rangeMin + 1) until rangeMax) {
                                        if (scanNode.getAction(ErrorAction::class.java) != null) {
                                            hasError = true
                                            // An error settles the status, so the scan stops
                                            // there; warnings found earlier are still recorded but
                                            // no longer matter.
                                            break
                                        }
                                        if (scanNode.getAction(WarningAction::class.java) != null) {
                                            hasWarning = true
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // A failure here only drops the extra check for this stage; the stage
                            // is still recorded using the start and end node actions.
                            LOGGER.log(Level.FINE, "Build Butler Local: error scanning stage nodes for $stageName", e)
                        }
                    }

                    // Error outranks warning, so a stage with both reports FAILURE.
                    val status = when {
                        hasError -> "FAILURE"
                        hasWarning -> "UNSTABLE"
                        else -> "SUCCESS"
                    }

                    stages.add(StageData(
                        stageName = stageName,
                        stageOrder = order++,
                        status = status,
                        duration = duration
                    ))
                }
            }

        } catch (e: Exception) {
            // Stages added before the failure are still returned.
            LOGGER.log(Level.WARNING, "Build Butler Local: error collecting pipeline stages", e)
        }

        return stages
    }
}
