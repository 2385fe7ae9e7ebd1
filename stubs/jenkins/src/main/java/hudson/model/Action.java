// Stand-in for Jenkins core (hudson.model.Action).
package hudson.model;

public interface Action {
    String getIconFileName();

    String getDisplayName();

    String getUrlName();
}
