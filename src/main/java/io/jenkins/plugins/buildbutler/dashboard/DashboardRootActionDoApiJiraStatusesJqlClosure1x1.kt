/*
 * Maps a string to its uppercase form, the shape a joinToString transform takes.
 */
package io.jenkins.plugins.buildbutler.dashboard

internal object DashboardRootActionDoApiJiraStatusesJqlClosure1x1 : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = it.uppercase()
}
