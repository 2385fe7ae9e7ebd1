/*
 * Fetches the triage note for one test in one build, matched on build id, class name and test
 * name, and converts that row to a map through TriageRepository.toTestTriageMap.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.TestTriageNotesTable
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.selectAll

internal class TriageRepositoryGetTestTriageNoteClosure(
    private val buildId: String,
    private val className: String,
    private val testName: String
) : (Transaction) -> Map<String, Any?>? {
    /**
     * Only the first matching row is used, and with no match the result is null rather than an
     * empty map.
     */
    override fun invoke(tx: Transaction): Map<String, Any?>? =
        TestTriageNotesTable.selectAll()
            .where {
                (TestTriageNotesTable.buildId eq buildId) and
                        (TestTriageNotesTable.className eq className) and
                        (TestTriageNotesTable.testName eq testName)
            }
            .firstOrNull()
            ?.let { TriageRepository.toTestTriageMap(it) }
}
