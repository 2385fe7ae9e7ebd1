/*
 * Renders one failed test as an HTML table row with escaped class name, test name and error
 * message.
 */
package io.jenkins.plugins.buildbutler.notifications

internal object TestEmailTemplateRenderTestResultsFailedRowsRowsClosure : (TestEmailTemplate.FailedTest) -> CharSequence {
    /**
     * A null error message shows as an empty cell, and a longer one is cut to its first 80
     * characters before escaping.
     */
    override fun invoke(t: TestEmailTemplate.FailedTest): CharSequence = """<tr>
                <td style="padding:6px 8px;border-bottom:1px solid #e5e7eb;font-family:monospace;font-size:12px;">${TestEmailTemplate.esc(t.className)}</td>
                <td style="padding:6px 8px;border-bottom:1px solid #e5e7eb;font-size:12px;">${TestEmailTemplate.esc(t.testName)}</td>
                <td style="padding:6px 8px;border-bottom:1px solid #e5e7eb;font-size:12px;color:#991b1b;">${TestEmailTemplate.esc((t.errorMessage ?: "").take(80))}</td>
              </tr>"""
}
