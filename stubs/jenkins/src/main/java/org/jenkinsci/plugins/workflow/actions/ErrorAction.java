// Stand-in for the Jenkins Pipeline plugins (ErrorAction): marks a flow node that failed.
package org.jenkinsci.plugins.workflow.actions;

public class ErrorAction {
    public ErrorAction(Throwable error) {}
}
