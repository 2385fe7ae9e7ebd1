/*
 * Exposed table linking tags to a test class and test name, keyed by a 36-character string id,
 * with creation time set by the database.
 */
package io.jenkins.plugins.buildbutler.db.tables


import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

/**
 * Tags for test classes/testnames, scoped by organization.
 */
object TestTagsTable : Table("test_tags") {
    val id = varchar("id", 36)
    val className = text("class_name")
    val testName = text("test_name")
    val tag = text("tag")
    val organizationId = text("organization_id").default("")
    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)

    init {
        // Each tag may appear once per organization, class and test, so inserting a duplicate
        // fails.
        uniqueIndex(organizationId, className, testName, tag)
        // Non-unique index on tag alone, for lookups by tag.
        index(false, tag)
    }
}
