/*
 * Turns a test trend point into the decimal text of its failed count.
 */
package io.jenkins.plugins.buildbutler.notifications

internal object TestEmailTemplateTestTrendChartUrlChartClosure2 : (TestEmailTemplate.TestTrendPoint) -> CharSequence {
    override fun invoke(p: TestEmailTemplate.TestTrendPoint): CharSequence = p.failed.toString()
}
