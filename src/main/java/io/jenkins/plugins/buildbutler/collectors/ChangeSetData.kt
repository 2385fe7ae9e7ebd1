package io.jenkins.plugins.buildbutler.collectors

/**
 * One commit of a build's change sets.
 */
data class ChangeSetData(
    val commitId: String,
    val author: String,
    val message: String,
    val timestamp: Long,
    val affectedPaths: Collection<String>
)
