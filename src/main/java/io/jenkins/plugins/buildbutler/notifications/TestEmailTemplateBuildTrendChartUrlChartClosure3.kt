/*
 * Turns a build trend point into the decimal text of its unstable build count.
 */
package io.jenkins.plugins.buildbutler.notifications

internal object TestEmailTemplateBuildTrendChartUrlChartClosure3 : (TestEmailTemplate.BuildTrendPoint) -> CharSequence {
    override fun invoke(p: TestEmailTemplate.BuildTrendPoint): CharSequence = p.unstable.toString()
}
