package io.jenkins.plugins.buildbutler.notifications

/**
 * Maps a Jenkins build result string to a Slack emoji dot.
 */
internal object NotificationTriggerBuildHistorySparklineDotsClosure : (Map<String, Any?>) -> CharSequence {
    /**
     * A missing or null status, or any status not listed, falls back to a white dot. ABORTED is
     * shown red, the same as FAILURE.
     */
    override fun invoke(build: Map<String, Any?>): CharSequence =
        when (build["status"]?.toString()) {
            "SUCCESS"              -> ":large_green_circle:"
            "FAILURE", "ABORTED"   -> ":red_circle:"
            "UNSTABLE"             -> ":large_orange_circle:"
            else                   -> ":white_circle:"
    }
}
