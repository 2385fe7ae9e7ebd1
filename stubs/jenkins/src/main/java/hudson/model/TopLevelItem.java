// Stand-in for Jenkins core (hudson.model.TopLevelItem).
package hudson.model;

public interface TopLevelItem extends Item {}
