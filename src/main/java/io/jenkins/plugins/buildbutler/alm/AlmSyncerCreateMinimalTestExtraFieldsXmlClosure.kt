/*
 * Turns one entry into a Field element whose name is the key and whose value is the entry's value.
 */
package io.jenkins.plugins.buildbutler.alm

internal object AlmSyncerCreateMinimalTestExtraFieldsXmlClosure : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        val (physName, value) = entry
        // Both the name and the value pass through AlmSyncer.xmlEscape before being placed in the
        // markup.
        return """<Field Name="${AlmSyncer.xmlEscape(physName)}"><Value>${AlmSyncer.xmlEscape(value)}</Value></Field>"""
    }
}
