/*
 * Registers the dashboard root action as a Jenkins extension.
 */
package io.jenkins.plugins.buildbutler;

import hudson.Extension;

import io.jenkins.plugins.buildbutler.dashboard.DashboardRootAction;

@Extension
public class DashboardRootActionExtension extends DashboardRootAction {}
