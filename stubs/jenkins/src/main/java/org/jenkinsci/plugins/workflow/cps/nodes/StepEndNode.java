// Stand-in for the Jenkins Pipeline plugins (StepEndNode): a step's end.
package org.jenkinsci.plugins.workflow.cps.nodes;

import java.util.List;
import org.jenkinsci.plugins.workflow.graph.BlockEndNode;
import org.jenkinsci.plugins.workflow.graph.FlowNode;

public class StepEndNode extends BlockEndNode<StepStartNode> {
    public StepEndNode(String id, StepStartNode startNode, List<FlowNode> parents) {
        super(id, startNode, parents);
    }
}
