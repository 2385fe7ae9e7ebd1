package io.jenkins.plugins.buildbutler.config

/** Formats a project result together with the passed/failed/skipped counts. */
internal class BuildButlerLocalConfigurationDoTestAlmSyncLinesClosure(
    private val passed: Int,
    private val failed: Int,
    private val skipped: Int
) : (ProjResult) -> CharSequence {
    /**
     * The counts are fixed at construction, so every project line shows the same three totals.
     */
    override fun invoke(it: ProjResult): CharSequence =
        BuildButlerLocalConfiguration.formatSuccess(passed, failed, skipped, it)
}
