// Stand-in for Jenkins core (hudson.model.Item).
package hudson.model;

public interface Item {}
