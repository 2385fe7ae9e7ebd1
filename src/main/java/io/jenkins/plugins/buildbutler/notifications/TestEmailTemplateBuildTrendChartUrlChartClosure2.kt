/*
 * Turns a build trend point into the decimal text of its failure count.
 */
package io.jenkins.plugins.buildbutler.notifications

internal object TestEmailTemplateBuildTrendChartUrlChartClosure2 : (TestEmailTemplate.BuildTrendPoint) -> CharSequence {
    override fun invoke(p: TestEmailTemplate.BuildTrendPoint): CharSequence = p.failure.toString()
}
