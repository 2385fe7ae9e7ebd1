/*
 * Renders a trend point's passed count as plain decimal text, one value per point.
 */
package io.jenkins.plugins.buildbutler.notifications

internal object NotificationTriggerGetTestTrendChartUrlPassedClosure : (NotificationTrigger.TestTrendPoint) -> CharSequence {
    override fun invoke(it: NotificationTrigger.TestTrendPoint): CharSequence = it.passed.toString()
}
