/*
 * Builds one indented mapping element with an empty default value for a missing defect field's
 * label.
 */
package io.jenkins.plugins.buildbutler.alm

internal object AlmSyncerCreateDefectXmlSnippetClosure : (AlmSyncer.MissingDefectField) -> CharSequence {
    override fun invoke(it: AlmSyncer.MissingDefectField): CharSequence =
        """    <mapping label="${it.label}" default_value=""/>"""
}
