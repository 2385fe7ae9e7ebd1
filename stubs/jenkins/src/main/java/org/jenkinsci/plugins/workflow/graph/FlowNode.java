// Stand-in for the Jenkins Pipeline plugins (FlowNode): one node of a pipeline's flow graph.
package org.jenkinsci.plugins.workflow.graph;

import hudson.model.Actionable;
import java.util.List;

public class FlowNode extends Actionable {
    private final String id;
    private final List<FlowNode> parents;

    public FlowNode(String id, List<FlowNode> parents) {
        this.id = id;
        this.parents = parents;
    }

    public String getId() {
        return id;
    }

    public List<FlowNode> getParents() {
        return parents;
    }
}
