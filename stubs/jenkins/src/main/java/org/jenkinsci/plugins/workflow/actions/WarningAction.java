// Stand-in for the Jenkins Pipeline plugins (WarningAction): marks a flow node that ended unstable.
package org.jenkinsci.plugins.workflow.actions;

import hudson.model.Result;

public class WarningAction {
    public WarningAction(Result result) {}
}
