package io.jenkins.plugins.buildbutler;

import hudson.Extension;
import hudson.model.ViewDescriptor;

import io.jenkins.plugins.buildbutler.dashboard.DashboardView;

import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Extension point that registers {@link DashboardView} as an instantiable
 * Jenkins view type.
 *
 * <p>Once registered, "Build Butler Local - Dashboards" appears as an option
 * in the "New View" creation dialog.
 */
public class DashboardViewExtension extends DashboardView {

    /**
     * Constructor called by Stapler when a new view is submitted via the
     * "New View" creation dialog.
     *
     * @param name the view name from form submission
     */
    @DataBoundConstructor
    public DashboardViewExtension(String name) {
        super(name);
    }

    /**
     * Descriptor that provides metadata (display name) for this view type.
     */
    @Extension
    public static class DescriptorImpl extends ViewDescriptor {
        @Override
        public String getDisplayName() {
            // This is the label shown in the "New View" dialog.
            return "Build Butler Local - Dashboards";
        }
    }
}
