/*
 * Turns a build trend point into the decimal text of its aborted count.
 */
package io.jenkins.plugins.buildbutler.notifications

internal object TestEmailTemplateBuildTrendChartUrlChartClosure4 : (TestEmailTemplate.BuildTrendPoint) -> CharSequence {
    override fun invoke(p: TestEmailTemplate.BuildTrendPoint): CharSequence = p.aborted.toString()
}
