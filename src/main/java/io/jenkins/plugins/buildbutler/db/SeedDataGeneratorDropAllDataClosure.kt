/*
 * Runs as a function over an Exposed Transaction, clearing non-seed data table by table and
 * keeping a running total of deleted rows in a caller-supplied AtomicReference. Builds and queue
 * snapshots are first selected by instance id, so that their child rows can be deleted by id list
 * before the parent rows. Agents, agent history and flaky tests are filtered directly by instance
 * id or by id pattern.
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

import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.notLike
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.selectAll

// Deletes every row that does not belong to the seed Jenkins instance, adding the row counts to [deleted].
internal class SeedDataGeneratorDropAllDataClosure(
    private val deleted: AtomicReference<Int?>,
) : (Transaction) -> Unit {
    /**
     * The transaction argument is not read; each Exposed call runs in whatever transaction is
     * current when this is invoked.
     */
    override fun invoke(tx: Transaction) {
        // Loads the ids first because the child tables only hold buildId, not the instance id.
        val prodBuildIds = BuildsTable.selectAll()
            .where { BuildsTable.jenkinsInstanceId neq "seed.buildbutler" }
            .map { it[BuildsTable.id] }
        // When no non-seed build exists, the whole block is skipped, including the builds delete
        // itself.
        if (prodBuildIds.isNotEmpty()) {
            // A null total counts as 0, so for example null plus 3 test cases and then 2 suites
            // leaves 5.
            deleted.set((deleted.get() ?: 0) + TestCasesTable.deleteWhere { TestCasesTable.buildId inList prodBuildIds })
            deleted.set((deleted.get() ?: 0) + TestSuitesTable.deleteWhere { TestSuitesTable.buildId inList prodBuildIds })
            deleted.set((deleted.get() ?: 0) + PipelineStagesTable.deleteWhere { PipelineStagesTable.buildId inList prodBuildIds })
            deleted.set((deleted.get() ?: 0) + ConsoleLogsTable.deleteWhere { ConsoleLogsTable.buildId inList prodBuildIds })
            deleted.set((deleted.get() ?: 0) + SecurityReportsTable.deleteWhere { SecurityReportsTable.buildId inList prodBuildIds })
            deleted.set((deleted.get() ?: 0) + BuildTriageNotesTable.deleteWhere { BuildTriageNotesTable.buildId inList prodBuildIds })
            // Parents go last, after every child table keyed by these ids, so no child row is left
            // pointing at a removed build.
            deleted.set((deleted.get() ?: 0) + BuildsTable.deleteWhere { BuildsTable.jenkinsInstanceId neq "seed.buildbutler" })
        }
        val prodSnapshotIds = QueueSnapshotsTable.selectAll()
            .where { QueueSnapshotsTable.jenkinsInstanceId neq "seed.buildbutler" }
            .map { it[QueueSnapshotsTable.id] }
        if (prodSnapshotIds.isNotEmpty()) {
            // Queue items are removed before their snapshots, in the same order as builds above.
            deleted.set((deleted.get() ?: 0) + QueueItemsTable.deleteWhere { QueueItemsTable.snapshotId inList prodSnapshotIds })
            deleted.set((deleted.get() ?: 0) + QueueSnapshotsTable.deleteWhere {
                QueueSnapshotsTable.jenkinsInstanceId neq "seed.buildbutler"
            })
        }
        // Agent history is matched by the instance prefix in agentId, and is cleared before the
        // agents it refers to.
        deleted.set((deleted.get() ?: 0) + AgentStatusHistoryTable.deleteWhere {
            AgentStatusHistoryTable.agentId notLike "seed.buildbutler::%"
        })
        deleted.set((deleted.get() ?: 0) + AgentsTable.deleteWhere {
            AgentsTable.jenkinsInstanceId neq "seed.buildbutler"
        })
        // Flaky tests keep only ids starting with "s-".
        deleted.set((deleted.get() ?: 0) + FlakyTestsTable.deleteWhere {
            FlakyTestsTable.id notLike "s-%"
        })
    }
}
