// Stand-in for the Jenkins Pipeline plugins (TimingAction): when a flow node started.
package org.jenkinsci.plugins.workflow.actions;

public class TimingAction {
    private final long startTime;

    /**
     * Takes the time it is given; the plugin's TimingAction records the current time when it is
     * made.
     */
    public TimingAction(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }
}
