// Stand-in for Jenkins core (hudson.ExtensionList): the registered extensions of one type.
package hudson;

import java.util.ArrayList;

public class ExtensionList<T> extends ArrayList<T> {
    public <U extends T> U get(Class<U> type) {
        for (T t : this) {
            if (type.isInstance(t)) return type.cast(t);
        }
        return null;
    }
}
