// Stand-in for Jenkins core (hudson.init.InitMilestone): the start milestone an @Initializer runs after.
package hudson.init;

public enum InitMilestone {
    JOB_LOADED
}
