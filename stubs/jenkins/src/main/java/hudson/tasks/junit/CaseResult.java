// Stand-in for the Jenkins JUnit plugin (hudson.tasks.junit.CaseResult): one test case's result.
package hudson.tasks.junit;

public class CaseResult {
    private final String className;
    private final String name;
    private final float duration;
    private final boolean skipped;
    private final String errorDetails;
    private final String errorStackTrace;

    public CaseResult(String className, String name, float duration, boolean skipped,
                      String errorDetails, String errorStackTrace) {
        this.className = className;
        this.name = name;
        this.duration = duration;
        this.skipped = skipped;
        this.errorDetails = errorDetails;
        this.errorStackTrace = errorStackTrace;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    public float getDuration() {
        return duration;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public boolean isPassed() {
        return !skipped && errorDetails == null && errorStackTrace == null;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public String getErrorStackTrace() {
        return errorStackTrace;
    }
}
