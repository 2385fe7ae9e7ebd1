package io.jenkins.plugins.buildbutler.db.tables

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

/**
 * No indexes beyond the primary key. updatedAt is defaulted only at insert, so updates must set it
 * explicitly.
 */
object DashboardsTable : Table("dashboards") {
    val id = varchar("id", 36)
    val name = text("name")
    val description = text("description").nullable()
    val panels = text("panels")
    val organizationId = text("organization_id").nullable()
    val createdByUserId = text("created_by_user_id").nullable()
    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)
    val updatedAt = datetime("updated_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)
}
