// Stand-in for Jenkins core (hudson.model.TaskListener): where a build or task writes its log.
package hudson.model;

import java.io.PrintStream;

public interface TaskListener {
    PrintStream getLogger();
}
