/*
 * Holds one generated test-case record keyed by its own id, suite and build. Its toString labels
 * the output PipelineTestCase rather than the class name.
 */
package io.jenkins.plugins.buildbutler.db

data class SeedDataGeneratorSeed3PipelineTestCase(
    val id: String,
    val suiteId: String,
    val buildId: String,
    val className: String,
    val testName: String,
    val status: String,
    val duration: Double,
    val errorMessage: String?,
    val stackTrace: String?,
) {
    override fun toString(): String =
        "PipelineTestCase(id=$id, suiteId=$suiteId, buildId=$buildId, className=$className, " +
            "testName=$testName, status=$status, duration=$duration, errorMessage=$errorMessage, " +
            "stackTrace=$stackTrace)"
}
