package io.jenkins.plugins.buildbutler.alm

import kotlin.text.MatchResult
import kotlin.text.Regex

/** Extracts the ID and the parent ID (0 when absent) from the body captured by a match. */
internal class AlmSyncerFindSubjectRootIdEntriesClosure(
    private val idPat: Regex,
    private val parentPat: Regex
) : (MatchResult) -> Pair<Int, Int>? {

    override fun invoke(m: MatchResult): Pair<Int, Int>? {
        val body = m.groupValues[1]
        // An entry whose ID is absent or not an integer is dropped.
        val id = idPat.find(body)?.groupValues?.get(1)?.toIntOrNull() ?: return null
        // A body with ID 5 and no parent yields 5 to 0.
        val parentId = parentPat.find(body)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        return id to parentId
    }
}
