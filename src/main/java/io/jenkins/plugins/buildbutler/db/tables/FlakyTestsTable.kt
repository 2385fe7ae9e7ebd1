/*
 * Maps the flaky_tests table for Exposed, holding one flakiness record per test, with run counts
 * and rate, plus indexes for lookups by job and by rate.
 */
package io.jenkins.plugins.buildbutler.db.tables

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.Table.PrimaryKey

object FlakyTestsTable : Table("flaky_tests") {
    val id = varchar("id", 36)
    val jobName = text("job_name")
    val className = text("class_name")
    val testName = text("test_name")
    val flakyRate = double("flaky_rate")
    val totalRuns = integer("total_runs")
    val failedRuns = integer("failed_runs")
    val windowDays = integer("window_days").default(30)
    val organizationId = text("organization_id").nullable()
    val isSeed = bool("is_seed").default(false)
    val updatedAt = text("updated_at")

    override val primaryKey = PrimaryKey(id)

    init {
        index(false, jobName)
        index(false, flakyRate)
        // Allows one row per test class and name per job within each organization.
        uniqueIndex(organizationId, jobName, className, testName)
    }
}
