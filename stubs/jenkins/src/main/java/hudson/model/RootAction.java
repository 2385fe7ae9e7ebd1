// Stand-in for Jenkins core (hudson.model.RootAction): an action the host serves at /<urlName>/.
package hudson.model;

public interface RootAction extends Action {}
