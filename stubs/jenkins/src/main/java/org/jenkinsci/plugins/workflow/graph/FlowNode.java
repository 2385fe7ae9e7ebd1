// Stand-in for the Jenkins Pipeline plugins (FlowNode): one node of a pipeline's flow graph.
package org.jenkinsci.plugins.workflow.graph;

import java.util.ArrayList;
import java.util.List;

public class FlowNode {
    private final String id;
    private final List<FlowNode> parents;
    private final List<Object> actions = new ArrayList<>();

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

    public <T> T getAction(Class<T> type) {
        for (Object a : actions) {
            if (type.isInstance(a)) return type.cast(a);
        }
        return null;
    }

    public void addAction(Object action) {
        actions.add(action);
    }
}
