/*
 * Percent-encodes one job path segment for a URL; for example, "my job" becomes "my%20job", and a
 * literal '+' is encoded first as %2B.
 */
package io.jenkins.plugins.buildbutler.notifications

import java.net.URLEncoder

internal object SlackNotifierBuildJobUrlJobPathClosure : (String) -> CharSequence {
    override fun invoke(segment: String): CharSequence {
        // URLEncoder produces '+' for spaces; paths use '%20'
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
    }
}
