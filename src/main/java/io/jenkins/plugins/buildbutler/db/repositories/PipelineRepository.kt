/*
 * Stores and reads the stages of a build's pipeline, with each call wrapped in
 * DatabaseManager.transaction. Stages go in and come out as maps keyed by field name. insertStages
 * writes a whole list with one batch insert, and getStagesByBuildId reads them back for one build,
 * sorted by stageOrder.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable
import java.time.LocalDateTime
import java.util.UUID
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.batchInsert
import org.jetbrains.exposed.sql.selectAll

object PipelineRepository {
    fun insertStages(buildId: String, stages: List<Map<String, Any?>>): Unit = DatabaseManager.transaction {
        PipelineStagesTable.batchInsert(stages) { stage ->
            this[PipelineStagesTable.id] = stage["id"] as? String ?: UUID.randomUUID().toString()
            this[PipelineStagesTable.buildId] = buildId
            // stageName and status must be Strings and stageOrder and duration Numbers; a missing
            // or mistyped key throws and aborts the insert.
            this[PipelineStagesTable.stageName] = stage["stageName"] as String
            this[PipelineStagesTable.stageOrder] = (stage["stageOrder"] as Number).toInt()
            this[PipelineStagesTable.status] = stage["status"] as String
            this[PipelineStagesTable.duration] = (stage["duration"] as Number).toInt()
            // With as?, a missing or non-String parentStageId is stored as null rather than
            // throwing.
            this[PipelineStagesTable.parentStageId] = stage["parentStageId"] as? String
            this[PipelineStagesTable.createdAt] = LocalDateTime.now()
        }
    }

    /**
     * Returns an empty list when the build has no stages.
     */
    fun getStagesByBuildId(buildId: String): List<Map<String, Any?>> = DatabaseManager.transaction {
        PipelineStagesTable
            .selectAll().where { PipelineStagesTable.buildId eq buildId }
            .orderBy(PipelineStagesTable.stageOrder, SortOrder.ASC)
            .map { it.toMap() }
    }

    /**
     * createdAt is turned into text through LocalDateTime.toString, which gives ISO-8601 form.
     */
    private fun ResultRow.toMap(): Map<String, Any?> = mapOf(
        "id" to this[PipelineStagesTable.id],
        "buildId" to this[PipelineStagesTable.buildId],
        "stageName" to this[PipelineStagesTable.stageName],
        "stageOrder" to this[PipelineStagesTable.stageOrder],
        "status" to this[PipelineStagesTable.status],
        "duration" to this[PipelineStagesTable.duration],
        "parentStageId" to this[PipelineStagesTable.parentStageId],
        "createdAt" to this[PipelineStagesTable.createdAt].toString()
    )
}
