/*
 * Renders a trend point's skipped count as plain decimal text, one value per point.
 */
package io.jenkins.plugins.buildbutler.notifications

internal object NotificationTriggerGetTestTrendChartUrlSkippedClosure : (NotificationTrigger.TestTrendPoint) -> CharSequence {
    override fun invoke(it: NotificationTrigger.TestTrendPoint): CharSequence = it.skipped.toString()
}
