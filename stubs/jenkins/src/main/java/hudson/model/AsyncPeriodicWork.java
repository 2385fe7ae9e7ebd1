// Stand-in for Jenkins core (hudson.model.AsyncPeriodicWork): work the host runs every period.
package hudson.model;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AsyncPeriodicWork {
    public final String name;

    protected AsyncPeriodicWork(String name) {
        this.name = name;
    }

    public abstract long getRecurrencePeriod();

    protected abstract void execute(TaskListener listener) throws java.io.IOException, InterruptedException;

    /** Runs the work once, now, on the caller's thread. */
    public final void doRun() {
        try {
            execute(() -> System.out);
        } catch (Exception e) {
            Logger.getLogger(AsyncPeriodicWork.class.getName()).log(Level.WARNING, name + " failed", e);
        }
    }
}
