// Stand-in for Jenkins core (hudson.model.queue.CauseOfBlockage): why a queue item waits.
package hudson.model.queue;

public class CauseOfBlockage {
    private final String shortDescription;

    public CauseOfBlockage(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getShortDescription() {
        return shortDescription;
    }
}
