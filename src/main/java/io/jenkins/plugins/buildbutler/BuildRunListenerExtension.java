package io.jenkins.plugins.buildbutler;

import hudson.Extension;

import io.jenkins.plugins.buildbutler.listeners.BuildRunListener;

/**
 * Extension point that instantiates and registers {@link BuildRunListener}.
 */
@Extension
public class BuildRunListenerExtension extends BuildRunListener {}
