/*
 * Deletes every row tied to the "seed.buildbutler" instance, or to the id prefixes
 * "seed.buildbutler::" and "s-", within the transaction this is invoked under. It removes
 * dependent rows before the rows they point to. Each deleteWhere returns its row count, which is
 * added to the shared [deleted] reference so the caller can read the total afterwards. The caller
 * must set [deleted] to a non-null Int before invoking, or the first `!!` throws.
 */
package io.jenkins.plugins.buildbutler.db

import io.jenkins.plugins.buildbutler.db.tables.AgentStatusHistoryTable
import io.jenkins.plugins.buildbutler.db.tables.AgentsTable
import io.jenkins.plugins.buildbutler.db.tables.BuildTriageNotesTable
import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.ConsoleLogsTable
import io.jenkins.plugins.buildbutler.db.tables.FlakyTestsTable
import io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable
import io.jenkins.plugins.buildbutler.db.tables.QueueItemsTable
import io.jenkins.plugins.buildbutler.db.tables.QueueSnapshotsTable
import io.jenkins.plugins.buildbutler.db.tables.SecurityReportsTable
import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import io.jenkins.plugins.buildbutler.db.tables.TestSuitesTable

import java.util.concurrent.atomic.AtomicReference

import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.SqlExpressionBuilder.like
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.selectAll

/**
 * Removes all seed rows, children before parents, and adds the number of
 * deleted rows to [deleted].
 */
internal class SeedDataGeneratorDropSeedDataClosure(
    private val deleted: AtomicReference<Int?>,
) : (Transaction) -> Unit {
    override fun invoke(transaction: Transaction) {
        // Build ids are gathered first so that the child tables, which are keyed by build id, can
        // be cleared before the builds themselves.
        val seedBuildIds = BuildsTable
            .selectAll()
            .where(SeedDataGeneratorDropSeedDataSeedBuildIdsClosure1x1)
            .map { it[BuildsTable.id] }

        // With no matching builds, the child and build deletes are skipped entirely, which also
        // avoids running an empty IN list. For example, 3 test cases plus 1 build raise [deleted]
        // by 4.
        if (seedBuildIds.isNotEmpty()) {
            deleted.set(deleted.get()!! + TestCasesTable.deleteWhere { buildId inList seedBuildIds })
            deleted.set(deleted.get()!! + TestSuitesTable.deleteWhere { buildId inList seedBuildIds })
            deleted.set(deleted.get()!! + PipelineStagesTable.deleteWhere { buildId inList seedBuildIds })
            deleted.set(deleted.get()!! + ConsoleLogsTable.deleteWhere { buildId inList seedBuildIds })
            deleted.set(deleted.get()!! + SecurityReportsTable.deleteWhere { buildId inList seedBuildIds })
            deleted.set(deleted.get()!! + BuildTriageNotesTable.deleteWhere { buildId inList seedBuildIds })
            deleted.set(deleted.get()!! + BuildsTable.deleteWhere { jenkinsInstanceId eq "seed.buildbutler" })
        }

        // Queue items reference snapshots through snapshotId, so the snapshot ids are read first
        // and the items are removed before their snapshots.
        val seedSnapshotIds = QueueSnapshotsTable
            .selectAll()
            .where { QueueSnapshotsTable.jenkinsInstanceId eq "seed.buildbutler" }
            .map { it[QueueSnapshotsTable.id] }

        if (seedSnapshotIds.isNotEmpty()) {
            deleted.set(deleted.get()!! + QueueItemsTable.deleteWhere { QueueItemsTable.snapshotId inList seedSnapshotIds })
            deleted.set(deleted.get()!! + QueueSnapshotsTable.deleteWhere { QueueSnapshotsTable.jenkinsInstanceId eq "seed.buildbutler" })
        }

        // Agent history is deleted before the agents, matching agent ids by their instance prefix.
        deleted.set(deleted.get()!! + AgentStatusHistoryTable.deleteWhere { AgentStatusHistoryTable.agentId like "seed.buildbutler::%" })
        deleted.set(deleted.get()!! + AgentsTable.deleteWhere { jenkinsInstanceId eq "seed.buildbutler" })
        // Flaky tests are matched only by the "s-" id prefix and are removed whether or not any
        // seed builds existed.
        deleted.set(deleted.get()!! + FlakyTestsTable.deleteWhere { id like "s-%" })
    }
}
