package io.jenkins.plugins.buildbutler;

import hudson.Extension;

import io.jenkins.plugins.buildbutler.listeners.AgentTelemetryWork;

/**
 * Registers the agent telemetry collection task as a Jenkins extension.
 */
@Extension
public class AgentTelemetryExtension extends AgentTelemetryWork {}
