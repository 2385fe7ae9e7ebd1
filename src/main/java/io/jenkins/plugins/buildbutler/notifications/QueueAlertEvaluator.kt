package io.jenkins.plugins.buildbutler.notifications

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

/**
 * Evaluates queue alert rules against current queue state.
 *
 * Tracks cooldown per rule to prevent alert spam. Each rule can fire at most
 * once per `cooldownMinutes` window. The evaluator is stateful — it maintains
 * the last-alert timestamp per rule ID across evaluations.
 *
 * Uses ConcurrentHashMap for cooldown tracking.
 */
class QueueAlertEvaluator {

    companion object {
        private val LOGGER = Logger.getLogger(QueueAlertEvaluator::class.java.name)
    }

    /** Rule ID → last time it fired (epoch instant) */
    private val lastAlertTimes = ConcurrentHashMap<String, Instant>()

    /**
     * Evaluate all alert rules and return those that should fire.
     *
     * @param rules enabled/disabled alert rules
     * @param currentQueueDepth current total queue depth
     * @param labelDepths map of label → count of queued items for that label
     * @param cooldownMinutes global cooldown period in minutes
     * @return list of rules that should fire an alert
     */
    fun evaluate(
        rules: List<QueueAlertRule>,
        currentQueueDepth: Int,
        labelDepths: Map<String, Int>,
        cooldownMinutes: Int
    ): List<QueueAlertRule> {
        // One timestamp is used for the whole pass, so every rule that fires in this pass records
        // the same instant.
        val now = Instant.now()
        val triggered = mutableListOf<QueueAlertRule>()

        for (rule in rules) {
            if (!rule.enabled) continue

            // An unknown mode is logged and never triggers.
            val isTriggered = when (rule.mode) {
                "global" -> currentQueueDepth >= rule.threshold
                "label" -> {
                    // Label mode with no labels falls back to the same check as global mode.
                    if (rule.labels.isEmpty()) {
                        // No labels specified — apply to global depth
                        currentQueueDepth >= rule.threshold
                    } else {
                        // Check if any of the rule's labels exceed the threshold
                        rule.labels.any { label ->
                            val depth = labelDepths[label] ?: 0
                            depth >= rule.threshold
                        }
                    }
                }
                else -> {
                    LOGGER.fine("[Build Butler Local] Unknown queue alert mode '${rule.mode}' for rule ${rule.id}, skipping")
                    false
                }
            }

            if (!isTriggered) continue

            // Check cooldown
            val lastFired = lastAlertTimes[rule.id]
            if (lastFired != null) {
                // The value is widened to Long before multiplying so the product cannot overflow
                // Int. For example, 5 minutes gives 300s. A rule that last fired at 100s and is
                // evaluated at 350s has 250s elapsed and is skipped.
                val cooldownSeconds = cooldownMinutes.toLong() * 60
                val elapsed = now.epochSecond - lastFired.epochSecond
                if (elapsed < cooldownSeconds) {
                    LOGGER.fine(
                        "[Build Butler Local] Queue alert rule ${rule.id} in cooldown " +
                        "(${elapsed}s / ${cooldownSeconds}s), skipping"
                    )
                    continue
                }
            }

            // Rule fires
            triggered.add(rule)
            // The time is recorded only when the rule fires, so skipped evaluations do not extend
            // the cooldown.
            lastAlertTimes[rule.id] = now
        }

        return triggered
    }

    /** Clear all cooldown state. */
    fun resetCooldowns() {
        // After clearing, every rule that triggers on the next evaluation fires immediately.
        lastAlertTimes.clear()
    }

    /** Get the last alert time for a rule. */
    fun getLastAlertTime(ruleId: String): Instant? = lastAlertTimes[ruleId]
}
