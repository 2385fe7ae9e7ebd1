package io.jenkins.plugins.buildbutler.collectors

/**
 * Test case data.
 */
data class TestCaseData(
    val className: String,
    val testName: String,
    val status: String,
    val duration: Double,
    val errorMessage: String? = null,
    val stackTrace: String? = null
)
