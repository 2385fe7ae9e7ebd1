// Stand-in for the Jenkins JUnit plugin (hudson.tasks.junit.TestResult): the suites of one build.
package hudson.tasks.junit;

import java.util.Collection;

public class TestResult {
    private final Collection<SuiteResult> suites;

    public TestResult(Collection<SuiteResult> suites) {
        this.suites = suites;
    }

    public Collection<SuiteResult> getSuites() {
        return suites;
    }
}
