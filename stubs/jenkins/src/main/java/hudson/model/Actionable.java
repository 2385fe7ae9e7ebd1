// Stand-in for Jenkins core (hudson.model.Actionable): something that holds actions, found by type.
package hudson.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Actionable {
    private final List<Object> actions = new ArrayList<>();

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
