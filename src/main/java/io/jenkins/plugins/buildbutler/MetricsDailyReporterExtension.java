/*
 * Registers MetricsDailyReporter, unchanged, as a Jenkins extension; all its behaviour is
 * inherited.
 */
package io.jenkins.plugins.buildbutler;

import hudson.Extension;

import io.jenkins.plugins.buildbutler.metrics.MetricsDailyReporter;

@Extension
public class MetricsDailyReporterExtension extends MetricsDailyReporter {
}
