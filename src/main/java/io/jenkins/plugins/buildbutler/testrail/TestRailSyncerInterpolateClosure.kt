package io.jenkins.plugins.buildbutler.testrail

/**
 * Replacement function for `Regex.replace`: the first capture group holds the
 * variable name, which is looked up in `vars`; a name with no entry falls back
 * to the whole match, leaving the token unchanged in the output.
 */
internal class TestRailSyncerInterpolateClosure(private val vars: Map<String, String>) : (MatchResult) -> CharSequence {

    /**
     * The regex needs at least one capture group, or groupValues[1] throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(match: MatchResult): CharSequence =
        vars[match.groupValues[1]] ?: match.value
}
