// Stand-in for the Jenkins JUnit plugin (hudson.tasks.junit.TestResultAction): a build's test report.
package hudson.tasks.junit;

public class TestResultAction {
    private final TestResult result;

    public TestResultAction(TestResult result) {
        this.result = result;
    }

    public TestResult getResult() {
        return result;
    }
}
