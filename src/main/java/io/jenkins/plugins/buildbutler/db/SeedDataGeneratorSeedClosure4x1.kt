/*
 * Inserts the prepared agent status history in one batch call, copying each HistoryRow's id, agent
 * id, status and change time into the matching columns.
 */
package io.jenkins.plugins.buildbutler.db

import io.jenkins.plugins.buildbutler.db.tables.AgentStatusHistoryTable

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.batchInsert

internal class SeedDataGeneratorSeedClosure4x1(
	private val historyRows: List<HistoryRow>,
) : (Transaction) -> Unit {
	override fun invoke(transaction: Transaction) {
		AgentStatusHistoryTable.batchInsert(historyRows) { row ->
			this[AgentStatusHistoryTable.id] = row.id
			this[AgentStatusHistoryTable.agentId] = row.agentId
			this[AgentStatusHistoryTable.status] = row.status
			this[AgentStatusHistoryTable.changedAt] = row.changedAt
		}
	}
}
