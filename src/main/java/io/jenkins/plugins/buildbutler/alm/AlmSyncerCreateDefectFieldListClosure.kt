/*
 * Formats a missing defect field as 'label' (physName) for a field listing.
 */
package io.jenkins.plugins.buildbutler.alm

internal object AlmSyncerCreateDefectFieldListClosure : (AlmSyncer.MissingDefectField) -> CharSequence {
    override fun invoke(it: AlmSyncer.MissingDefectField): CharSequence = "'${it.label}' (${it.physName})"
}
