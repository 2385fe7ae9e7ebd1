package io.jenkins.plugins.buildbutler.db.tables


import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.Table.PrimaryKey
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

object PipelineStagesTable : Table("pipeline_stages") {
    val id = varchar("id", 36)
    val buildId = varchar("build_id", 36).references(BuildsTable.id)
    val stageName = text("stage_name")
    val stageOrder = integer("stage_order")
    val status = varchar("status", 50)
    val duration = integer("duration")
    /**
     * Plain text with no foreign key, so the database does not check that the parent stage exists.
     */
    val parentStageId = text("parent_stage_id").nullable() // for nested stages
    val organizationId = text("organization_id").nullable()
    val isSeed = bool("is_seed").default(false)
    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)

    init {
        // Lets a build's stages be fetched by buildId; stageOrder supplies their order.
        index(false, buildId)
    }
}
