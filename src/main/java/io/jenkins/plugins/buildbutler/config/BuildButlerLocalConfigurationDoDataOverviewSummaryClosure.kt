package io.jenkins.plugins.buildbutler.config

/**
 * Formats a (label, count) pair as "Label: count", grouping the digits
 * of the count with the locale's thousands separator.
 */
internal object BuildButlerLocalConfigurationDoDataOverviewSummaryClosure : (Pair<String, Long>) -> CharSequence {
    /**
     * Uses the JVM default locale, e.g. ("Builds", 1234567) gives "Builds: 1,234,567" in English.
     */
    override fun invoke(pair: Pair<String, Long>): CharSequence =
        "${pair.first}: ${String.format("%,d", pair.second)}"
}
