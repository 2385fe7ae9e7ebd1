// Stand-in for Jenkins core (hudson.model.Job): a job, known by its full name.
package hudson.model;

public class Job<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> {
    private final String fullName;

    public Job(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }
}
