/*
 * Builds one summary line per ProjectResult from pass, fail and skip counts fixed at construction,
 * so every project's line shows the same totals.
 */
package io.jenkins.plugins.buildbutler.dashboard

internal class DashboardRootActionDoTestAlmSyncSuccessLinesClosure1x1(
    private val passed: Int,
    private val failed: Int,
    private val skipped: Int
) : (ProjectResult) -> CharSequence {
    override fun invoke(r: ProjectResult): CharSequence {
        val defectLine = if (r.defects.isNotEmpty()) " | Defects created: ${r.defects.joinToString(", ")}" else ""
        val defectErrLine = if (r.defectErrors.isNotEmpty()) " | Defect errors: ${r.defectErrors.joinToString("; ")}" else ""
        // For example, key P1 with no defects gives "P1: 3 passed, 1 failed, 0 skipped. Test set:
        // u", and a null url prints as "null".
        return "${r.key}: $passed passed, $failed failed, $skipped skipped$defectLine$defectErrLine. Test set: ${r.url}"
    }
}
