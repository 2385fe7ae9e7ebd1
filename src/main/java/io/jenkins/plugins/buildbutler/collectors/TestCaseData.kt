package io.jenkins.plugins.buildbutler.collectors

/**
 * Data transfer object for a single test case result.
 *
 * @property className The fully-qualified class name containing the test.
 * @property testName  The name of the test method.
 * @property status    One of PASSED, FAILED, SKIPPED, or ERROR.
 * @property duration  How long the test took to execute.
 * @property errorMessage Optional failure message.
 * @property stackTrace  Optional stack trace.
 * @property steps       Ordered list of test step descriptions.
 */
data class TestCaseData(
    val className: String,
    val testName: String,
    val status: String,
    val duration: Double,
    val errorMessage: String? = null,
    val stackTrace: String? = null,
    val steps: List<String> = emptyList()
)
