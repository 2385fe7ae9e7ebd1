/*
 * Formats a ProjectResult as "key: error"; a null error renders as "P1: null".
 */
package io.jenkins.plugins.buildbutler.dashboard

internal object DashboardRootActionDoTestAlmSyncErrorLinesClosure1x1 : (ProjectResult) -> CharSequence {
    override fun invoke(it: ProjectResult): CharSequence = "${it.key}: ${it.error}"
}
