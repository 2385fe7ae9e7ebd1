/*
 * Formats a label and physical-name pair as 'label' (phys) for a field listing.
 */
package io.jenkins.plugins.buildbutler.alm

internal object AlmSyncerCreateMinimalTestFieldListClosure : (Pair<String, String>) -> CharSequence {
    override fun invoke(pair: Pair<String, String>): CharSequence {
        val (label, phys) = pair
        return "'$label' ($phys)"
    }
}
