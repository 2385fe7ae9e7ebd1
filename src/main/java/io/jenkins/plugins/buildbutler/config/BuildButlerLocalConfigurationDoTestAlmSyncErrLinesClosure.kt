package io.jenkins.plugins.buildbutler.config

/** Formats a failed project as "key: error". */
internal object BuildButlerLocalConfigurationDoTestAlmSyncErrLinesClosure : (ProjResult) -> CharSequence {
    /**
     * A null error is concatenated as the text "null", giving "key: null".
     */
    override fun invoke(it: ProjResult): CharSequence = it.key + ": " + it.error
}
