/*
 * Turns a test trend point into the decimal text of its passed count.
 */
package io.jenkins.plugins.buildbutler.notifications

internal object TestEmailTemplateTestTrendChartUrlChartClosure : (TestEmailTemplate.TestTrendPoint) -> CharSequence {
    override fun invoke(p: TestEmailTemplate.TestTrendPoint): CharSequence = p.passed.toString()
}
