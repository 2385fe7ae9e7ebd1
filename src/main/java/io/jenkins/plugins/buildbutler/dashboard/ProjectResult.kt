package io.jenkins.plugins.buildbutler.dashboard

/** Per-project defect creation result. */
data class ProjectResult(
    val key: String,
    val url: String?,
    val defects: List<String>,
    val defectErrors: List<String>,
    val error: String?
)
