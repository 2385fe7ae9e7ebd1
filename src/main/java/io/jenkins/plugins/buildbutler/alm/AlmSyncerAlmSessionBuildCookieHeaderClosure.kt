/*
 * Formats one map entry as a name=value pair for a cookie header.
 */
package io.jenkins.plugins.buildbutler.alm

internal object AlmSyncerAlmSessionBuildCookieHeaderClosure : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, String>): CharSequence = "${it.key}=${it.value}"
}
