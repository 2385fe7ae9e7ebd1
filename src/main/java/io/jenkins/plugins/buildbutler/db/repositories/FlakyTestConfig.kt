package io.jenkins.plugins.buildbutler.db.repositories

/**
 * Configuration for flaky test detection thresholds.
 */
data class FlakyTestConfig(
    val transitionThreshold: Int = 5,
    val windowSize: Int = 30,
    val reliabilityThreshold: Int = 80
)
