package io.jenkins.plugins.buildbutler.collectors

/**
 * Collector for node (agent) information of a build. The build listener holds one;
 * agent data itself is gathered by the listener's agent snapshot.
 */
class NodeInfoCollector
