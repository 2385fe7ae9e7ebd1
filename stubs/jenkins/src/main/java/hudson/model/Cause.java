// Stand-in for Jenkins core (hudson.model.Cause): why a build started.
package hudson.model;

/**
 * Concrete with a given text here; Jenkins' Cause is abstract and subclasses supply the
 * description.
 */
public class Cause {
    private final String shortDescription;

    public Cause(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getShortDescription() {
        return shortDescription;
    }
}
