/*
 * Immutable record of an agent's status string and when it changed.
 */
package io.jenkins.plugins.buildbutler.db

import java.time.LocalDateTime

data class HistoryRow(val id: String, val agentId: String, val status: String, val changedAt: LocalDateTime)
