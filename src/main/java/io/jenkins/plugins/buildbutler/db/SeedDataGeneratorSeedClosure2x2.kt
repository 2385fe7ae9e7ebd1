/*
 * Fills one PipelineStagesTable batch-insert row for the buildId captured at construction, taking
 * name, order and status from each Triple. Its signature matches a batchInsert body, so each
 * triple becomes one stage row.
 */
package io.jenkins.plugins.buildbutler.db

import io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable
import org.jetbrains.exposed.sql.statements.BatchInsertStatement

internal class SeedDataGeneratorSeedClosure2x2(
    private val buildId: String,
) : (BatchInsertStatement, Triple<String, Int, String>) -> Unit {
    override fun invoke(
        stmt: BatchInsertStatement,
        t: Triple<String, Int, String>,
    ) {
        val (stageName, stageIdx, stageStatus) = t
        // Each call draws a fresh random UUID, so stage ids never depend on name or order.
        stmt[PipelineStagesTable.id] = java.util.UUID
            .randomUUID()
            .toString()
        stmt[PipelineStagesTable.buildId] = buildId
        stmt[PipelineStagesTable.stageName] = stageName
        stmt[PipelineStagesTable.stageOrder] = stageIdx
        stmt[PipelineStagesTable.status] = stageStatus
        // Duration is uniform over 2,000 to 60,000 inclusive, and every stage is top-level because
        // parentStageId is always null.
        stmt[PipelineStagesTable.duration] = (2_000..60_000).random()
        stmt[PipelineStagesTable.parentStageId] = null
    }
}
