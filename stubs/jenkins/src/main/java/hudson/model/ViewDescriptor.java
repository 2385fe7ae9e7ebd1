// Stand-in for Jenkins core (hudson.model.ViewDescriptor): a view type; its View is the enclosing class.
package hudson.model;

public abstract class ViewDescriptor {
    public abstract String getDisplayName();
}
