// Stand-in for the Jenkins Pipeline plugins (FlowExecution): a pipeline run's flow graph.
package org.jenkinsci.plugins.workflow.flow;

import java.util.List;
import org.jenkinsci.plugins.workflow.graph.FlowNode;

public class FlowExecution {
    private final List<FlowNode> currentHeads;

    public FlowExecution(List<FlowNode> currentHeads) {
        this.currentHeads = currentHeads;
    }

    public List<FlowNode> getCurrentHeads() {
        return currentHeads;
    }
}
