// Stand-in for Jenkins core (hudson.model.Run): one build; its state lives in plain fields the host sets.
package hudson.model;

import hudson.EnvVars;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Run<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> extends Actionable implements Queue.Executable {
    private final JobT parent;
    private final int number;
    private Result result;
    private long startTimeInMillis = System.currentTimeMillis();
    private long duration;
    private EnvVars environment = new EnvVars();
    private List<String> log = new ArrayList<>();
    private final List<Cause> causes = new ArrayList<>();

    public Run(JobT parent, int number) {
        this.parent = parent;
        this.number = number;
    }

    public JobT getParent() {
        return parent;
    }

    public int getNumber() {
        return number;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    public void setStartTimeInMillis(long startTimeInMillis) {
        this.startTimeInMillis = startTimeInMillis;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getFullDisplayName() {
        return parent.getFullName() + " #" + number;
    }

    /**
     * Only the stored variables plus JOB_NAME and BUILD_NUMBER; Jenkins also adds others such as
     * BUILD_ID and BUILD_URL.
     */
    public EnvVars getEnvironment(TaskListener listener) throws IOException, InterruptedException {
        EnvVars env = new EnvVars(environment);
        env.put("JOB_NAME", parent.getFullName());
        env.put("BUILD_NUMBER", String.valueOf(number));
        return env;
    }

    public void setEnvironment(EnvVars environment) {
        this.environment = environment;
    }

    /** The last maxLines lines of the console log. */
    public List<String> getLog(int maxLines) throws IOException {
        return new ArrayList<>(log.subList(Math.max(0, log.size() - maxLines), log.size()));
    }

    public void setLog(List<String> log) {
        this.log = log;
    }

    public List<Cause> getCauses() {
        return causes;
    }
}
