// Stand-in for Jenkins core (hudson.model.AdministrativeMonitor): a banner the host lists at /manage.
package hudson.model;

public abstract class AdministrativeMonitor {
    public abstract String getDisplayName();

    public abstract boolean isActivated();
}
