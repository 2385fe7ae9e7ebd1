/*
 * Immutable holder for one test case's column values, written to TestCasesTable by
 * SeedDataGeneratorSeedClosure2x4.
 */
package io.jenkins.plugins.buildbutler.db

data class TestCaseRow(
    val id: String,
    val suiteId: String,
    val buildId: String,
    val className: String,
    val testName: String,
    val status: String,
    val duration: Double,
    val errorMessage: String?,
)
