/*
 * Renders one pipeline stage as an HTML table row with the escaped stage name, a status badge
 * coloured by status and the formatted duration.
 */
package io.jenkins.plugins.buildbutler.notifications

internal object TestEmailTemplateRenderPipelineStagesRowsClosure : (TestEmailTemplate.StageData) -> CharSequence {
    override fun invoke(s: TestEmailTemplate.StageData): CharSequence {
        // unknown statuses fall back to the NOT_BUILT colours
        val c = TestEmailTemplate.statusColors[s.status] ?: TestEmailTemplate.statusColors["NOT_BUILT"]!!
        return """<tr>
      <td style="padding:6px 8px;border-bottom:1px solid #e5e7eb;">${TestEmailTemplate.esc(s.stageName)}</td>
      <td style="padding:6px 8px;border-bottom:1px solid #e5e7eb;">
        <span style="background:${c.bg};color:${c.text};padding:2px 8px;border-radius:10px;font-size:11px;font-weight:bold;">${s.status}</span>
      </td>
      <td style="padding:6px 8px;border-bottom:1px solid #e5e7eb;font-family:monospace;">${TestEmailTemplate.fmtDuration(s.duration)}</td>
    </tr>"""
    }
}
