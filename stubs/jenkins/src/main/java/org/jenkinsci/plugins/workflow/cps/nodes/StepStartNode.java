// Stand-in for the Jenkins Pipeline plugins (StepStartNode): a step's start; a stage's body is one.
package org.jenkinsci.plugins.workflow.cps.nodes;

import java.util.List;
import org.jenkinsci.plugins.workflow.graph.BlockStartNode;
import org.jenkinsci.plugins.workflow.graph.FlowNode;

public class StepStartNode extends BlockStartNode {
    private final boolean body;

    public StepStartNode(String id, List<FlowNode> parents, boolean body) {
        super(id, parents);
        this.body = body;
    }

    public boolean isBody() {
        return body;
    }
}
