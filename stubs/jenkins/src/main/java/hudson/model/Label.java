// Stand-in for Jenkins core (hudson.model.Label): an agent label a queue item waits for.
package hudson.model;

public class Label {
    private final String name;

    public Label(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
