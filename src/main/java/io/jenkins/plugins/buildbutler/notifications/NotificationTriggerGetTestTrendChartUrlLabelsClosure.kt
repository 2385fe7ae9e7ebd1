/*
 * Renders a trend point's build number as a quoted label; for example, 42 becomes "#42" with its
 * quotes.
 */
package io.jenkins.plugins.buildbutler.notifications

internal object NotificationTriggerGetTestTrendChartUrlLabelsClosure : (NotificationTrigger.TestTrendPoint) -> CharSequence {
    override fun invoke(it: NotificationTrigger.TestTrendPoint): CharSequence = "\"#${it.buildNumber}\""
}
