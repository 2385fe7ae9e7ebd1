// Stand-in for the Jenkins Pipeline plugins (BlockEndNode): the node that closes a block.
package org.jenkinsci.plugins.workflow.graph;

import java.util.List;

public class BlockEndNode<START extends BlockStartNode> extends FlowNode {
    private final START startNode;

    public BlockEndNode(String id, START startNode, List<FlowNode> parents) {
        super(id, parents);
        this.startNode = startNode;
    }

    public START getStartNode() {
        return startNode;
    }
}
