// Stand-in for Jenkins core (hudson.model.Node): an agent's configuration.
package hudson.model;

public class Node {
    private final String labelString;

    public Node(String labelString) {
        this.labelString = labelString;
    }

    public String getLabelString() {
        return labelString;
    }
}
