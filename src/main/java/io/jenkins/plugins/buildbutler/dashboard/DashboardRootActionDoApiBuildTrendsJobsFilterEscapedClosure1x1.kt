package io.jenkins.plugins.buildbutler.dashboard

/**
 * Quotes and escapes a job name for use in a SQL IN-list.
 */
internal object DashboardRootActionDoApiBuildTrendsJobsFilterEscapedClosure1x1 : (String) -> CharSequence {
    /**
     * Each single quote is doubled, so a'b becomes 'a''b'.
     */
    override fun invoke(it: String): CharSequence = "'${it.replace("'", "''")}'"
}
