/*
 * Fills one pipeline-stage batch-insert row from a StageRow. Each row gets a fresh random id and
 * the build id captured at construction. The parent stage is left null, so every stage is stored
 * top-level.
 */
package io.jenkins.plugins.buildbutler.db

import io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable
import java.util.UUID
import org.jetbrains.exposed.sql.statements.BatchInsertStatement

internal class SeedDataGeneratorSeedClosure3x2(
    private val buildId: String,
) : (BatchInsertStatement, StageRow) -> Unit {
    override fun invoke(batchInsert: BatchInsertStatement, row: StageRow) {
        batchInsert[PipelineStagesTable.id] = UUID.randomUUID().toString()
        batchInsert[PipelineStagesTable.buildId] = buildId
        batchInsert[PipelineStagesTable.stageName] = row.name
        batchInsert[PipelineStagesTable.stageOrder] = row.idx
        batchInsert[PipelineStagesTable.status] = row.stageStatus
        batchInsert[PipelineStagesTable.duration] = row.duration
        batchInsert[PipelineStagesTable.parentStageId] = null
    }
}
