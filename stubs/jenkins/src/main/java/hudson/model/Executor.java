// Stand-in for Jenkins core (hudson.model.Executor): one executor slot of an agent.
package hudson.model;

public class Executor {
    private final Queue.Executable currentExecutable;

    public Executor(Queue.Executable currentExecutable) {
        this.currentExecutable = currentExecutable;
    }

    public boolean isBusy() {
        return currentExecutable != null;
    }

    public Queue.Executable getCurrentExecutable() {
        return currentExecutable;
    }
}
