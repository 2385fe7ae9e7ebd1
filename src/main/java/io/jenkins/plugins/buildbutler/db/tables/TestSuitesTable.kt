package io.jenkins.plugins.buildbutler.db.tables


import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

object TestSuitesTable : Table("test_suites") {
    val id = varchar("id", 36)
    val buildId = varchar("build_id", 36).references(BuildsTable.id)
    val name = text("name")
    val totalCount = integer("total_count")
    val passCount = integer("pass_count")
    val failCount = integer("fail_count")
    val skipCount = integer("skip_count")
    val duration = double("duration")
    val organizationId = text("organization_id").nullable()
    val isSeed = bool("is_seed").default(false)
    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)

    init {
        index(false, buildId)
        // Leads with buildId, so a build's suites can be read together with their total and pass
        // counts from the index.
        index(false, buildId, totalCount, passCount)
    }
}
