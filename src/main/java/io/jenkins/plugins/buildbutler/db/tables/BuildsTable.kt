package io.jenkins.plugins.buildbutler.db.tables

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

/**
 * Database table definition for build records.
 *
 * This table stores information about Jenkins build executions, including their
 * status, timing and configuration.
 *
 * Features:
 * - Multi-tenant columns jenkins_instance_id and organization_id
 * - Indexing for query performance
 * - Seed data marker
 * - Archival support via is_archived flag
 */
object BuildsTable : Table("builds") {
    val id = varchar("id", 36)
    val jobName = text("job_name")
    val buildNumber = integer("build_number")
    val status = varchar("status", 50)
    val duration = integer("duration")
    /**
     * startedAt and completedAt are text, so ordering and range filters on them compare strings.
     */
    val startedAt = text("started_at")
    val completedAt = text("completed_at")
    val branch = text("branch").nullable()
    val commitSha = text("commit_sha").nullable()
    val parameters = text("parameters").nullable()
    val jenkinsInstanceId = text("jenkins_instance_id") // Which Jenkins instance this build belongs to
    val organizationId = text("organization_id").nullable()
    val isSeed = bool("is_seed").default(false) // true for seed data
    val isArchived = bool("is_archived").default(false) // true if data has been archived
    val testrailRunUrl = text("testrail_run_url").nullable() // TestRail test run URL for this build
    val zephyrCycleUrl = text("zephyr_cycle_url").nullable()
    val xrayExecutionUrl = text("xray_execution_url").nullable()
    val almTestSetUrl = text("alm_test_set_url").nullable()
    val jenkinsLabel = text("jenkins_label").nullable()
    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)

    init {
        // Indexes for performance
        index(false, jobName)
        index(false, status)
        index(false, startedAt)
        index(false, jenkinsInstanceId)
        index(false, jobName, startedAt) // Composite index

        // Equality on instance and archive flag, followed by a range or sort on startedAt, can use
        // this index.
        index(isUnique = false, jenkinsInstanceId, isArchived, startedAt)
        // Both composites lead with startedAt, so a time range can also read status or duration
        // from the index.
        index(false, startedAt, status)
        index(false, startedAt, duration)
    }
}
