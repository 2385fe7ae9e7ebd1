/*
 * Builds one indented mapping element with default_value set to three dots, using only the pair's
 * first part.
 */
package io.jenkins.plugins.buildbutler.alm

internal object AlmSyncerCreateMinimalTestXmlSnippetClosure : (Pair<String, String>) -> CharSequence {
    override fun invoke(pair: Pair<String, String>): CharSequence =
        """    <mapping label="${pair.first}" default_value="..."/>"""
}
