/*
 * Turns a test trend point into the decimal text of its skipped count.
 */
package io.jenkins.plugins.buildbutler.notifications

internal object TestEmailTemplateTestTrendChartUrlChartClosure3 : (TestEmailTemplate.TestTrendPoint) -> CharSequence {
    override fun invoke(p: TestEmailTemplate.TestTrendPoint): CharSequence = p.skipped.toString()
}
