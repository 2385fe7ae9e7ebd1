// Stand-in for the Jenkins Pipeline plugins (BlockStartNode): the node that opens a block.
package org.jenkinsci.plugins.workflow.graph;

import java.util.List;

public class BlockStartNode extends FlowNode {
    public BlockStartNode(String id, List<FlowNode> parents) {
        super(id, parents);
    }
}
