/*
 * Registers LicenseAdminMonitor, unchanged, as a Jenkins extension; all its behaviour is
 * inherited.
 */
package io.jenkins.plugins.buildbutler;

import hudson.Extension;

import io.jenkins.plugins.buildbutler.license.LicenseAdminMonitor;

@Extension
public class LicenseAdminMonitorExtension extends LicenseAdminMonitor {
}
