package io.jenkins.plugins.buildbutler.collectors

/**
 * Raw stage data collected from a Pipeline build.
 */
data class StageData(
    val stageName: String,
    val stageOrder: Int,
    val status: String,
    val duration: Long,
    val parentStageId: String? = null
)
