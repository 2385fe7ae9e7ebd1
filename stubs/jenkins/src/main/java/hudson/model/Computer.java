// Stand-in for Jenkins core (hudson.model.Computer): a connected agent; the host sets its state.
package hudson.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Computer {
    private final String name;
    private final String displayName;
    private final Node node;
    private final boolean offline;
    private final boolean connecting;
    private final int numExecutors;
    private final List<Executor> executors;
    private final List<OneOffExecutor> oneOffExecutors = new ArrayList<>();
    private final Map<Object, Object> systemProperties = new HashMap<>();

    public Computer(String name, String displayName, Node node, boolean offline, boolean connecting,
                    int numExecutors, List<Executor> executors, Map<Object, Object> systemProperties) {
        this.name = name;
        this.displayName = displayName;
        this.node = node;
        this.offline = offline;
        this.connecting = connecting;
        this.numExecutors = numExecutors;
        this.executors = executors;
        this.systemProperties.putAll(systemProperties);
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Node getNode() {
        return node;
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Checks only the regular executors; Jenkins also reports a computer as busy while it runs
     * one-off executors.
     */
    public boolean isIdle() {
        for (Executor e : executors) {
            if (e.isBusy()) return false;
        }
        return true;
    }

    public int getNumExecutors() {
        return numExecutors;
    }

    public List<Executor> getExecutors() {
        return executors;
    }

    public List<OneOffExecutor> getOneOffExecutors() {
        return oneOffExecutors;
    }

    /**
     * Returns the map given at construction, where Jenkins reads the properties from the agent.
     */
    public Map<Object, Object> getSystemProperties() throws java.io.IOException, InterruptedException {
        return systemProperties;
    }
}
