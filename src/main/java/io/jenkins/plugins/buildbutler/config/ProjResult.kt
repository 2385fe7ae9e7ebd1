package io.jenkins.plugins.buildbutler.config

/** Outcome of the ALM sync test for one project. */
data class ProjResult(
    val key: String,
    val url: String?,
    val defects: List<String>,
    val defectErrors: List<String>,
    val error: String?
)
