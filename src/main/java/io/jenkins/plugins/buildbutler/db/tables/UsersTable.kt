package io.jenkins.plugins.buildbutler.db.tables

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

/**
 * Users known to the dashboard; triage notes name their author by user id.
 * Rows are read and written through plain SQL in TriageRepository.
 */
object UsersTable : Table("users") {
    /**
     * Rows are created by raw SQL, so these column definitions describe the table but are not used
     * to write it.
     */
    val id = text("id")
    val email = text("email")
    val name = text("name")
    val passwordHash = text("password_hash")
    val role = text("role")
    /**
     * Nullable, so a user may have no linked Jenkins id.
     */
    val jenkinsUserId = text("jenkins_user_id").nullable()
    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)
}
