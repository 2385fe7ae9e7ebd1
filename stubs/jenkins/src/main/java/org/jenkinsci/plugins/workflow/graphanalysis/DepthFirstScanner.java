// Stand-in for the Jenkins Pipeline plugins (DepthFirstScanner): walks a flow graph from its heads
// back through the parents, each node once.
package org.jenkinsci.plugins.workflow.graphanalysis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.jenkinsci.plugins.workflow.graph.FlowNode;

public class DepthFirstScanner implements Iterable<FlowNode> {
    private final List<FlowNode> order = new ArrayList<>();

    /**
     * Walks the whole graph here, whereas the plugin's scanner returns a boolean from setup and
     * walks lazily during iteration.
     */
    public void setup(Collection<FlowNode> heads) {
        order.clear();
        Set<String> seen = new HashSet<>();
        Deque<FlowNode> stack = new ArrayDeque<>();
        List<FlowNode> start = new ArrayList<>(heads);
        for (int i = start.size() - 1; i >= 0; i--) stack.push(start.get(i));
        while (!stack.isEmpty()) {
            FlowNode node = stack.pop();
            if (!seen.add(node.getId())) continue;
            order.add(node);
            List<FlowNode> parents = node.getParents();
            for (int i = parents.size() - 1; i >= 0; i--) stack.push(parents.get(i));
        }
    }

    @Override
    public Iterator<FlowNode> iterator() {
        return order.iterator();
    }
}
