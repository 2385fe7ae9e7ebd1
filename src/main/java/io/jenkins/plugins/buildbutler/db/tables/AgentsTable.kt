/*
 * Declares the Exposed schema for the agents table, keyed by a text id, with two non-unique lookup
 * indexes.
 */
package io.jenkins.plugins.buildbutler.db.tables

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table

/**
 * Stores snapshots of Jenkins agents (a.k.a. computers / nodes).
 *
 * `jenkins_instance_id` identifies the Jenkins instance the agent belongs to.
 */
object AgentsTable : Table("agents") {
    val id = text("id")
    val jenkinsInstanceId = text("jenkins_instance_id")
    val jenkinsLabel = text("jenkins_label").nullable()
    val name = text("name")
    /**
     * Status values are capped at 50 characters.
     */
    val status = varchar("status", 50)
    val currentJob = text("current_job").nullable()
    val labels = text("labels").nullable()
    val os = text("os").nullable()
    val arch = text("arch").nullable()
    /**
     * A row inserted without an executor count gets 1.
     */
    val executors = integer("executors").default(1)
    val organizationId = text("organization_id").nullable()
    val isSeed = bool("is_seed").default(false)
    /**
     * Last-seen time is stored as text rather than as a datetime column.
     */
    val lastSeenAt = text("last_seen_at")

    override val primaryKey = PrimaryKey(id)

    /**
     * Both indexes are non-unique, so many agents can share one instance id or status.
     */
    init {
        index(isUnique = false, columns = arrayOf<Column<*>>(jenkinsInstanceId))
        index(isUnique = false, columns = arrayOf<Column<*>>(status))
    }
}
