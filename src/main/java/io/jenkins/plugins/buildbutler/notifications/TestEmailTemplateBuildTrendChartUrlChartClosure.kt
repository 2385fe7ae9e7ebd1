/*
 * Turns a build trend point into the decimal text of its success count.
 */
package io.jenkins.plugins.buildbutler.notifications

internal object TestEmailTemplateBuildTrendChartUrlChartClosure : (TestEmailTemplate.BuildTrendPoint) -> CharSequence {
    override fun invoke(p: TestEmailTemplate.BuildTrendPoint): CharSequence = p.success.toString()
}
