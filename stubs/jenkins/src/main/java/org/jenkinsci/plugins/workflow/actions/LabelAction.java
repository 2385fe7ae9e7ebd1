// Stand-in for the Jenkins Pipeline plugins (LabelAction): the name of a stage's block.
package org.jenkinsci.plugins.workflow.actions;

public class LabelAction {
    private final String displayName;

    public LabelAction(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
