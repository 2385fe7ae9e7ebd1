/*
 * Renders a trend point's failed count as plain decimal text, one value per point.
 */
package io.jenkins.plugins.buildbutler.notifications

internal object NotificationTriggerGetTestTrendChartUrlFailedClosure : (NotificationTrigger.TestTrendPoint) -> CharSequence {
    override fun invoke(it: NotificationTrigger.TestTrendPoint): CharSequence = it.failed.toString()
}
