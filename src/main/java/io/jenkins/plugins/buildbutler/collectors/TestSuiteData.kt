package io.jenkins.plugins.buildbutler.collectors

/**
 * Collected results of one test suite, with counts per status and its test cases.
 */
data class TestSuiteData(
    val name: String,
    val totalCount: Int,
    val passCount: Int,
    val failCount: Int,
    val skipCount: Int,
    val duration: Double,
    val testCases: List<TestCaseData>
)
