package io.jenkins.plugins.buildbutler;

import hudson.Extension;

import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration;

/**
 * Registers {@link BuildButlerLocalConfiguration} as a Jenkins extension via the
 * {@code @Extension} annotation.
 */
@Extension
public class BuildButlerConfigExtension extends BuildButlerLocalConfiguration {}
