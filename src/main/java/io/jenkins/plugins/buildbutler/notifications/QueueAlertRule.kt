/*
 * Holds one queue alert rule's settings as an immutable data class with generated equality.
 */
package io.jenkins.plugins.buildbutler.notifications

data class QueueAlertRule(
    val id: String,
    val mode: String,
    val threshold: Int,
    val durationSeconds: Int,
    val checkIntervalSeconds: Int,
    val labels: List<String>,
    val enabled: Boolean,
)
