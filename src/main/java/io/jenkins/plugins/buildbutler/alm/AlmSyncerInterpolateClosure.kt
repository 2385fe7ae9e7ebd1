package io.jenkins.plugins.buildbutler.alm

import kotlin.text.MatchResult

/** MatchResult handler for the placeholder regex in [AlmSyncer.interpolate]; unknown placeholders are left as they are. */
internal class AlmSyncerInterpolateClosure(private val vars: Map<String, String>) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        // An empty group 1 falls back to group 2.
        val key = match.groupValues[1].ifEmpty { match.groupValues[2] }
        return vars[key] ?: match.value
    }
}
