/*
 * Formats one pipeline stage map as a Slack text line made of a status emoji, the stage name and
 * its duration.
 */
package io.jenkins.plugins.buildbutler.notifications

internal object SlackNotifierBuildStagesBlockStageLinesClosure : (Map<String, Any?>) -> CharSequence {
    override fun invoke(stage: Map<String, Any?>): CharSequence {
        val status = stage["status"]?.toString() ?: ""
        // Status matching ignores case. A missing or unknown status gets a white circle, and
        // ABORTED uses the same red as FAILURE.
        val color = when (status.uppercase()) {
            "SUCCESS" -> ":large_green_circle:"
            "FAILURE" -> ":red_circle:"
            "ABORTED" -> ":red_circle:"
            "UNSTABLE" -> ":large_orange_circle:"
            else -> ":white_circle:"
        }
        // A missing or non-numeric duration counts as 0 and shows as "0s".
        val durationMs = (stage["duration"] as? Number)?.toLong() ?: 0L
        // A minute or more shows minutes and seconds; for example, 125000 ms gives "2m 5s".
        // Shorter durations show whole seconds, truncated.
        val durationStr = if (durationMs >= 60_000) {
            "${durationMs / 60_000}m ${(durationMs % 60_000) / 1000}s"
        } else {
            "${durationMs / 1000}s"
        }
        // A missing stageName is printed as the text "null".
        return "$color  ${stage["stageName"]} ($durationStr)"
    }
}
