/*
 * Builds a sample notification email as one HTML string, plus a fixed subject line, from
 * hard-coded build, test, stage, log and seven-day trend data. generateHtml creates the sample
 * records and passes each to its own render function, which returns an HTML table fragment. It
 * joins the fragments in a fixed order and hands the result to wrapLayout for the outer page. The
 * two trend sections embed an image whose URL carries a JSON chart configuration from
 * buildTrendChartUrl or testTrendChartUrl. Job name, branch, commit, error summary and log text go
 * through esc, and millisecond durations go through fmtDuration.
 */
package io.jenkins.plugins.buildbutler.notifications

import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Random

/**
 * Test-only email template generator. Produces a representative HTML string
 * using sample data.
 */
object TestEmailTemplate {

    // ── Data classes ────────────────────────────────────────────────────────

    private data class BuildData(
        val jobName: String,
        val buildNumber: Int,
        val status: String,
        val duration: Long,
        val startedAt: Instant,
        val completedAt: Instant,
        val branch: String?,
        val commitSha: String?,
    )

    /**
     * Counts for one test run; the pass rate shown is derived from passCount and totalCount, and
     * failCount and skipCount are only printed.
     */
    internal data class TestData(
        val totalCount: Int,
        val passCount: Int,
        val failCount: Int,
        val skipCount: Int,
        val failedTests: List<FailedTest>,
    )

    /**
     * One failing test; errorMessage may be null.
     */
    internal data class FailedTest(
        val className: String,
        val testName: String,
        val errorMessage: String?,
    )

    /**
     * One pipeline stage, with duration in milliseconds like the other durations here.
     */
    internal data class StageData(
        val stageName: String,
        val status: String,
        val duration: Long,
    )

    /**
     * One day of the stacked build bar chart; date is the x-axis label and the four counts become
     * four datasets.
     */
    internal data class BuildTrendPoint(
        val date: String,
        val success: Int,
        val failure: Int,
        val unstable: Int,
        val aborted: Int,
    )

    /**
     * One day of the test line chart, feeding three datasets.
     */
    internal data class TestTrendPoint(
        val date: String,
        val passed: Int,
        val failed: Int,
        val skipped: Int,
    )

    /**
     * Background and text colour pair used for the build banner.
     */
    internal data class StatusColor(val bg: String, val text: String)

    /**
     * Keyed by build status string; renderBuildInfo falls back to the NOT_BUILT entry for any
     * status not listed here.
     */
    internal val statusColors = mapOf(
        "SUCCESS" to StatusColor("#dcfce7", "#166534"),
        "FAILURE" to StatusColor("#fee2e2", "#991b1b"),
        "UNSTABLE" to StatusColor("#fef3c7", "#92400e"),
        "ABORTED" to StatusColor("#f3f4f6", "#374151"),
        "NOT_BUILT" to StatusColor("#f3f4f6", "#374151"),
    )

    // ── Public API ──────────────────────────────────────────────────────────

    fun generateSubject(): String = "[TEST] SUCCESS — my-app/main #42"

    /**
     * Every value in the email is produced here, so the output changes only through the current
     * time and the seeded random trend counts.
     */
    fun generateHtml(): String {
        // Captured once so the start and end times, the console snippet, the trend dates and the
        // header timestamp all refer to the same instant.
        val now = Instant.now()

        // Duration and the gap between startedAt and completedAt are both 185000 ms, which
        // fmtDuration renders as "3m 5s".
        val sampleBuild = BuildData(
            jobName = "my-app/main",
            buildNumber = 42,
            status = "SUCCESS",
            duration = 185_000,
            startedAt = now.minusMillis(185_000),
            completedAt = now,
            branch = "main",
            commitSha = "abc1234def5678",
        )

        // Two entries, so the failed-tests table in renderTestResults is drawn.
        val sampleFailedTests = listOf(
            FailedTest("com.example.UserServiceTest", "testCreateUser", "Expected 200 but got 500"),
            FailedTest("com.example.OrderServiceTest", "testCheckout", "Timeout after 30s"),
        )

        // Arguments are total, passed, failed, skipped: 125 of 128 passed gives a pass rate of 97
        // after integer division.
        val sampleTests = TestData(128, 125, 2, 1, sampleFailedTests)

        val sampleStages = listOf(
            StageData("Checkout", "SUCCESS", 3_000),
            StageData("Build", "SUCCESS", 45_000),
            StageData("Test", "SUCCESS", 120_000),
            StageData("Deploy", "SUCCESS", 17_000),
        )

        // Two lines joined by a newline; renderErrorSummary keeps the line break through its pre
        // element.
        val sampleErrorSummary = "ERROR: com.example.UserServiceTest.testCreateUser - Expected 200 but got 500\n" +
            "ERROR: com.example.OrderServiceTest.testCheckout - Timeout after 30s"

        // Instant.toString gives an ISO-8601 value; take(19) keeps the date and time to whole
        // seconds, dropping fractions and the zone letter, and "Z" is appended again.
        val sampleConsoleSnippet = "[INFO] BUILD SUCCESS\n[INFO] Total time: 3:05 min\n[INFO] Finished at: ${now.toString().take(19)}Z"

        // Sample 7-day bar chart
        val random = Random(42)
        // Produces the year-month-day labels used by both charts.
        val dateFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        // For i from 0 to 6 the offset 6 - i runs from 6 down to 0, so the list goes from six days
        // ago up to today, as UTC dates.
        val sampleBuildTrend = (0..6).map { i ->
            val date = now.minus((6 - i).toLong(), ChronoUnit.DAYS)
                .atZone(ZoneOffset.UTC).toLocalDate().format(dateFmt)
            // With a fixed seed the counts repeat on every run: success lies in 8..11, failure in
            // 0..2, unstable in 0..1, and aborted is always 0.
            BuildTrendPoint(date, 8 + random.nextInt(4), random.nextInt(3), random.nextInt(2), 0)
        }

        // Draws from the same generator after the 21 build-trend draws, so changing the number of
        // draws above shifts these values too.
        val sampleTestTrend = (0..6).map { i ->
            val date = now.minus((6 - i).toLong(), ChronoUnit.DAYS)
                .atZone(ZoneOffset.UTC).toLocalDate().format(dateFmt)
            // Passed lies in 120..129, failed in 0..4 and skipped in 0..2.
            TestTrendPoint(date, 120 + random.nextInt(10), random.nextInt(5), random.nextInt(3))
        }

        // Section order here is the order in the email.
        val body = buildString {
            append(renderBuildInfo(sampleBuild))
            append(renderTestResults(sampleTests))
            append(renderPipelineStages(sampleStages))
            append(renderErrorSummary(sampleErrorSummary))
            append(renderConsoleLogSnippet(sampleConsoleSnippet))
            append(renderBuildTrendChart(sampleBuildTrend))
            append(renderTestTrendChart(sampleTestTrend))
        }

        // The same instant used for the sample data is shown in the page header.
        return wrapLayout(body, now)
    }

    // ── HTML Sections ───────────────────────────────────────────────────────

    private fun renderBuildInfo(build: BuildData): String {
        // The NOT_BUILT key is present in the map literal, so the !! does not throw.
        val sc = statusColors[build.status] ?: statusColors["NOT_BUILT"]!!

        // Branch and commit rows appear only when those values are non-null; otherwise the
        // interpolation leaves an empty string. The commit is cut to its first seven characters,
        // so "abc1234def5678" shows as "abc1234".
        return """
    <table width="100%" cellpadding="0" cellspacing="0" style="margin-bottom:20px;">
      <tr>
        <td style="padding:16px;background:${sc.bg};border-radius:8px;">
          <table width="100%" cellpadding="0" cellspacing="0">
            <tr>
              <td style="font-size:20px;font-weight:bold;color:${sc.text};padding-bottom:12px;">
                ${build.status} &#8212; ${esc(build.jobName)} #${build.buildNumber}
              </td>
            </tr>
            <tr>
              <td>
                <table cellpadding="4" cellspacing="0" style="font-size:14px;color:#374151;">
                  <tr><td style="font-weight:600;">Duration:</td><td>${fmtDuration(build.duration)}</td></tr>
                  <tr><td style="font-weight:600;">Started:</td><td>${DateTimeFormatter.RFC_1123_DATE_TIME.format(build.startedAt.atZone(ZoneOffset.UTC))}</td></tr>
                  ${if (build.branch != null) """<tr><td style="font-weight:600;">Branch:</td><td>${esc(build.branch)}</td></tr>""" else ""}
                  ${if (build.commitSha != null) """<tr><td style="font-weight:600;">Commit:</td><td style="font-family:monospace;">${esc(build.commitSha.take(7))}</td></tr>""" else ""}
                </table>
              </td>
            </tr>
          </table>
        </td>
      </tr>
    </table>"""
    }

    /**
     * Pass rate is an integer percent truncated toward zero; a zero total gives 0 instead of
     * dividing by zero.
     */
    private fun renderTestResults(tests: TestData): String {
        val passRate = if (tests.totalCount > 0) (tests.passCount * 100 / tests.totalCount) else 0

        // At 90 or more the badge and bar are green, at 70 to 89 amber, below 70 red; the sample's
        // 97 is green.
        val barColor = when {
            passRate >= 90 -> "#22c55e"
            passRate >= 70 -> "#f59e0b"
            else -> "#ef4444"
        }

        // The failed-tests table is omitted when the list is empty; at most the first ten failures
        // become rows.
        val failedSection = if (tests.failedTests.isNotEmpty()) {
            // Each row string comes from TestEmailTemplateRenderTestResultsFailedRowsRowsClosure
            // and rows are joined with no separator.
            val rows = tests.failedTests.take(10).joinToString("", transform = TestEmailTemplateRenderTestResultsFailedRowsRowsClosure)
            """<tr><td colspan="2" style="padding-top:12px;">
        <table width="100%" cellpadding="0" cellspacing="0" style="font-size:13px;">
          <tr style="background:#f9fafb;">
            <th style="padding:6px 8px;text-align:left;font-weight:600;">Class</th>
            <th style="padding:6px 8px;text-align:left;font-weight:600;">Test</th>
            <th style="padding:6px 8px;text-align:left;font-weight:600;">Error</th>
          </tr>
          $rows
        </table>
      </td></tr>"""
        } else ""

        // The same passRate value sets both the badge text and the width of the inner progress
        // bar.
        return """
    <table width="100%" cellpadding="0" cellspacing="0" style="margin-bottom:20px;">
      <tr><td style="font-size:16px;font-weight:bold;color:#111827;padding-bottom:8px;">Test Results</td></tr>
      <tr>
        <td style="padding:12px;background:#f9fafb;border-radius:8px;border:1px solid #e5e7eb;">
          <table cellpadding="4" cellspacing="0" style="font-size:14px;color:#374151;">
            <tr>
              <td style="font-weight:600;">Total:</td><td>${tests.totalCount}</td>
              <td style="font-weight:600;padding-left:16px;">Pass Rate:</td>
              <td>
                <span style="display:inline-block;background:$barColor;color:white;padding:2px 8px;border-radius:10px;font-size:12px;font-weight:bold;">$passRate%</span>
              </td>
            </tr>
            <tr>
              <td style="font-weight:600;color:#166534;">Passed:</td><td>${tests.passCount}</td>
              <td style="font-weight:600;color:#991b1b;padding-left:16px;">Failed:</td><td>${tests.failCount}</td>
            </tr>
            <tr>
              <td style="font-weight:600;color:#92400e;">Skipped:</td><td>${tests.skipCount}</td>
              <td></td><td></td>
            </tr>
          </table>
          <table width="100%"><tr><td style="padding-top:8px;">
            <div style="background:#e5e7eb;border-radius:4px;height:8px;width:100%;">
              <div style="background:$barColor;border-radius:4px;height:8px;width:${passRate}%;"></div>
            </div>
          </td></tr></table>
          $failedSection
        </td>
      </tr>
    </table>"""
    }

    /**
     * Each stage row comes from TestEmailTemplateRenderPipelineStagesRowsClosure, joined with no
     * separator; an empty list leaves only the header row.
     */
    private fun renderPipelineStages(stages: List<StageData>): String {
        val rows = stages.joinToString("", transform = TestEmailTemplateRenderPipelineStagesRowsClosure)

        return """
    <table width="100%" cellpadding="0" cellspacing="0" style="margin-bottom:20px;">
      <tr><td style="font-size:16px;font-weight:bold;color:#111827;padding-bottom:8px;">Pipeline Stages</td></tr>
      <tr>
        <td style="padding:12px;background:#f9fafb;border-radius:8px;border:1px solid #e5e7eb;">
          <table width="100%" cellpadding="0" cellspacing="0" style="font-size:13px;color:#374151;">
            <tr style="background:#f3f4f6;">
              <th style="padding:6px 8px;text-align:left;font-weight:600;">Stage</th>
              <th style="padding:6px 8px;text-align:left;font-weight:600;">Status</th>
              <th style="padding:6px 8px;text-align:left;font-weight:600;">Duration</th>
            </tr>
            $rows
          </table>
        </td>
      </tr>
    </table>"""
    }

    /**
     * The escaped summary sits in a pre block, so newlines display as line breaks.
     */
    private fun renderErrorSummary(errorSummary: String): String = """
    <table width="100%" cellpadding="0" cellspacing="0" style="margin-bottom:20px;">
      <tr><td style="font-size:16px;font-weight:bold;color:#991b1b;padding-bottom:8px;">Error Summary</td></tr>
      <tr>
        <td style="padding:12px;background:#fef2f2;border-radius:8px;border:1px solid #fecaca;">
          <pre style="margin:0;font-family:monospace;font-size:12px;color:#7f1d1d;white-space:pre-wrap;word-break:break-all;">${esc(errorSummary)}</pre>
        </td>
      </tr>
    </table>"""

    /**
     * Counts pieces after splitting on newlines: the sample snippet has three lines, and a
     * trailing newline would add one empty piece to the count.
     */
    private fun renderConsoleLogSnippet(snippet: String): String {
        val lineCount = snippet.split('\n').size

        return """
    <table width="100%" cellpadding="0" cellspacing="0" style="margin-bottom:20px;">
      <tr><td style="font-size:16px;font-weight:bold;color:#111827;padding-bottom:8px;">Console Log (last $lineCount lines)</td></tr>
      <tr>
        <td style="padding:12px;background:#1f2937;border-radius:8px;overflow:auto;">
          <pre style="margin:0;font-family:monospace;font-size:11px;color:#d1d5db;white-space:pre-wrap;word-break:break-all;">${esc(snippet)}</pre>
        </td>
      </tr>
    </table>"""
    }

    /**
     * The chart is an external image loaded from the URL, not inline markup.
     */
    private fun renderBuildTrendChart(data: List<BuildTrendPoint>): String {
        val url = buildTrendChartUrl(data)
        return """
    <table width="100%" cellpadding="0" cellspacing="0" style="margin-bottom:20px;">
      <tr><td style="font-size:16px;font-weight:bold;color:#111827;padding-bottom:8px;">Build Trend (14 days)</td></tr>
      <tr>
        <td style="text-align:center;">
          <img src="$url" alt="Build trend chart" width="600" style="max-width:100%;height:auto;border-radius:8px;" />
        </td>
      </tr>
    </table>"""
    }

    /**
     * Same layout as the build trend section, but with the line-chart URL.
     */
    private fun renderTestTrendChart(data: List<TestTrendPoint>): String {
        val url = testTrendChartUrl(data)
        return """
    <table width="100%" cellpadding="0" cellspacing="0" style="margin-bottom:20px;">
      <tr><td style="font-size:16px;font-weight:bold;color:#111827;padding-bottom:8px;">Test Trend (14 days)</td></tr>
      <tr>
        <td style="text-align:center;">
          <img src="$url" alt="Test trend chart" width="600" style="max-width:100%;height:auto;border-radius:8px;" />
        </td>
      </tr>
    </table>"""
    }

    // ── Layout ──────────────────────────────────────────────────────────────

    private fun wrapLayout(body: String, now: Instant): String = """<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"></head>
<body style="margin:0;padding:0;background:#f3f4f6;font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,sans-serif;">
  <table width="100%" cellpadding="0" cellspacing="0" style="background:#f3f4f6;padding:20px 0;">
    <tr>
      <td align="center">
        <table width="600" cellpadding="0" cellspacing="0" style="background:#ffffff;border-radius:12px;overflow:hidden;box-shadow:0 1px 3px rgba(0,0,0,0.1);">
          <tr>
            <td style="background:#1e293b;padding:20px 24px;">
              <table width="100%"><tr>
                <td style="font-size:18px;font-weight:bold;color:#ffffff;">Jenkins Analytics</td>
                <td style="text-align:right;font-size:12px;color:#94a3b8;">${DateTimeFormatter.RFC_1123_DATE_TIME.format(now.atZone(ZoneOffset.UTC))}</td>
              </tr></table>
            </td>
          </tr>
          <tr>
            <td style="padding:24px;">
              $body
            </td>
          </tr>
          <tr>
            <td style="padding:16px 24px;background:#f9fafb;border-top:1px solid #e5e7eb;text-align:center;font-size:12px;color:#9ca3af;">
              Sent by Jenkins Analytics Platform
            </td>
          </tr>
        </table>
      </td>
    </tr>
  </table>
</body>
</html>"""

    // ── Chart URL builders ──────────────────────────────────────────────────

    private fun buildTrendChartUrl(data: List<BuildTrendPoint>): String {
        // Each date is wrapped in double quotes so the labels form a JSON string array.
        val labels = data.map { "\"${it.date}\"" }
        // Both axes are stacked, so each bar's height is the day's total of success, failure,
        // unstable and aborted.
        val chart = """{
  "type":"bar",
  "data":{
    "labels":[${labels.joinToString(",")}],
    "datasets":[
      {"label":"Success","data":[${data.joinToString(",", transform = TestEmailTemplateBuildTrendChartUrlChartClosure)}],"backgroundColor":"#22c55e"},
      {"label":"Failure","data":[${data.joinToString(",", transform = TestEmailTemplateBuildTrendChartUrlChartClosure2)}],"backgroundColor":"#ef4444"},
      {"label":"Unstable","data":[${data.joinToString(",", transform = TestEmailTemplateBuildTrendChartUrlChartClosure3)}],"backgroundColor":"#f59e0b"},
      {"label":"Aborted","data":[${data.joinToString(",", transform = TestEmailTemplateBuildTrendChartUrlChartClosure4)}],"backgroundColor":"#6b7280"}
    ]
  },
  "options":{
    "scales":{"x":{"stacked":true},"y":{"stacked":true}},
    "plugins":{"legend":{"position":"bottom"}}
  }
}"""
        // The JSON is form-encoded as UTF-8 so it can travel as the c query parameter; w=600
        // matches the width of the img tag.
        return "https://quickchart.io/chart?c=${URLEncoder.encode(chart, "UTF-8")}&w=600&h=300&bkg=white"
    }

    /**
     * Same approach as buildTrendChartUrl, but for a line chart whose three series are unfilled
     * lines.
     */
    private fun testTrendChartUrl(data: List<TestTrendPoint>): String {
        val labels = data.map { "\"${it.date}\"" }
        val chart = """{
  "type":"line",
  "data":{
    "labels":[${labels.joinToString(",")}],
    "datasets":[
      {"label":"Passed","data":[${data.joinToString(",", transform = TestEmailTemplateTestTrendChartUrlChartClosure)}],"borderColor":"#22c55e","fill":false},
      {"label":"Failed","data":[${data.joinToString(",", transform = TestEmailTemplateTestTrendChartUrlChartClosure2)}],"borderColor":"#ef4444","fill":false},
      {"label":"Skipped","data":[${data.joinToString(",", transform = TestEmailTemplateTestTrendChartUrlChartClosure3)}],"borderColor":"#f59e0b","fill":false}
    ]
  },
  "options":{
    "plugins":{"legend":{"position":"bottom"}}
  }
}"""
        // Uses the same endpoint, size and background parameters as the build chart.
        return "https://quickchart.io/chart?c=${URLEncoder.encode(chart, "UTF-8")}&w=600&h=300&bkg=white"
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    internal fun fmtDuration(ms: Long): String {
        // Values under one second, including any negative value, are returned as raw milliseconds.
        if (ms < 1000) return "${ms}ms"
        // Integer division truncates, so 1999 ms becomes "1s".
        val s = ms / 1000
        if (s < 60) return "${s}s"
        val m = s / 60
        val rs = s % 60
        // Under an hour the result keeps seconds: 185000 ms is 185 s, which gives "3m 5s".
        if (m < 60) return "${m}m ${rs}s"
        // From one hour up the seconds are dropped: 3725000 ms is 62 minutes, which gives "1h 2m".
        val h = m / 60
        val rm = m % 60
        return "${h}h ${rm}m"
    }

    /**
     * The ampersand must be replaced first; otherwise the ampersands inside the later &lt; and
     * &gt; entities would be escaped again, so "a<b&c" becomes "a&lt;b&amp;c".
     */
    internal fun esc(s: String): String = s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
}
