// Stand-in for Jenkins core (hudson.model.OneOffExecutor): a flyweight executor.
package hudson.model;

public class OneOffExecutor extends Executor {
    public OneOffExecutor(Queue.Executable currentExecutable) {
        super(currentExecutable);
    }
}
