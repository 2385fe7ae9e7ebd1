// Stand-in for Jenkins core (hudson.model.Queue): the build queue; the host fills its items.
package hudson.model;

import hudson.model.queue.CauseOfBlockage;
import java.util.ArrayList;
import java.util.List;

public class Queue {
    private final List<Item> items = new ArrayList<>();

    public Item[] getItems() {
        return items.toArray(new Item[0]);
    }

    /**
     * No Jenkins counterpart: the host replaces the queue contents wholesale.
     */
    public void setItems(List<Item> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    /** Something the queue runs, here known by its names. */
    public interface Task {
        String getName();

        String getFullDisplayName();
    }

    /** What an executor runs; a Run is one. */
    public interface Executable {}

    public static class Item {
        public final Task task;
        private final long inQueueSince;
        private final Label assignedLabel;
        private final CauseOfBlockage causeOfBlockage;
        private final boolean stuck;

        public Item(Task task, long inQueueSince, Label assignedLabel, CauseOfBlockage causeOfBlockage, boolean stuck) {
            this.task = task;
            this.inQueueSince = inQueueSince;
            this.assignedLabel = assignedLabel;
            this.causeOfBlockage = causeOfBlockage;
            this.stuck = stuck;
        }

        public long getInQueueSince() {
            return inQueueSince;
        }

        public Label getAssignedLabel() {
            return assignedLabel;
        }

        public CauseOfBlockage getCauseOfBlockage() {
            return causeOfBlockage;
        }

        public boolean isStuck() {
            return stuck;
        }
    }
}
