/*
 * Stores and reads triage notes for whole builds and for single tests, plus tags on tests, through
 * Exposed tables. Every public method runs inside DatabaseManager.transaction, either as an inline
 * block or by handing over a closure object. Read paths turn result rows into string-keyed maps
 * with toBuildTriageMap or toTestTriageMap. Both mappers look up the author's display name over
 * the current transaction's JDBC connection, so they must be called while a transaction is open.
 * Test notes are matched by build id, class name and test name, and tags by class name, test name
 * and tag.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.BuildTriageNotesTable
import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.TestTagsTable
import io.jenkins.plugins.buildbutler.db.tables.TestTriageNotesTable
import java.sql.Connection
import java.time.LocalDateTime
import java.util.UUID
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.JoinType
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.transactions.TransactionManager

object TriageRepository {

    fun resolveUserId(jenkinsUsername: String): String =
        DatabaseManager.transaction(TriageRepositoryResolveUserIdClosure(jenkinsUsername))

    // --- Build Triage Notes ---

    fun getBuildTriageNote(buildId: String): Map<String, Any?>? = DatabaseManager.transaction {
        // Takes at most one row and yields null when the build has no note.
        BuildTriageNotesTable.selectAll().where { BuildTriageNotesTable.buildId eq buildId }
            .firstOrNull()
            ?.let { toBuildTriageMap(it) }
    }

    fun upsertBuildTriageNote(buildId: String, notes: String, userId: String) {
        DatabaseManager.transaction(TriageRepositoryUpsertBuildTriageNoteClosure(buildId, notes, userId))
    }

    /**
     * Removes every note row for the build and does nothing when there is none.
     */
    fun deleteBuildTriageNote(buildId: String): Unit = DatabaseManager.transaction {
        BuildTriageNotesTable.deleteWhere { BuildTriageNotesTable.buildId eq buildId }
    }

    // --- Test Triage Notes ---

    fun getTestTriageNote(buildId: String, className: String, testName: String): Map<String, Any?>? =
        DatabaseManager.transaction(TriageRepositoryGetTestTriageNoteClosure(buildId, className, testName))

    fun upsertTestTriageNote(buildId: String, className: String, testName: String, notes: String, userId: String) {
        DatabaseManager.transaction(
            TriageRepositoryUpsertTestTriageNoteClosure(buildId, className, testName, notes, userId)
        )
    }

    /**
     * The LEFT join keeps notes whose build row no longer exists; their buildNumber comes back
     * null. Rows are ordered with the most recently updated first.
     */
    fun getAllTestTriageNotes(): List<Map<String, Any?>> = DatabaseManager.transaction {
        TestTriageNotesTable
            .join(BuildsTable, JoinType.LEFT, TestTriageNotesTable.buildId, BuildsTable.id)
            .selectAll()
            .orderBy(TestTriageNotesTable.updatedAt, SortOrder.DESC)
            .map { toTestTriageMap(it) }
    }

    /**
     * Gives true when at least one row with this id was removed, and false for an unknown id.
     */
    fun deleteTestTriageNote(noteId: String): Boolean = DatabaseManager.transaction {
        val deleted = TestTriageNotesTable.deleteWhere { TestTriageNotesTable.id eq noteId }
        deleted > 0
    }

    /**
     * Returns without any change when no note matches the build, class and test. Only the first
     * match is read, but the update below rewrites every row matching the triple.
     */
    fun unlinkJiraFromTestNote(buildId: String, className: String, testName: String, jiraKey: String): Unit = DatabaseManager.transaction {
        val existing = TestTriageNotesTable.selectAll()
            .where {
                (TestTriageNotesTable.buildId eq buildId) and
                (TestTriageNotesTable.className eq className) and
                (TestTriageNotesTable.testName eq testName)
            }
            .firstOrNull()
            ?: return@transaction

        val noteId = existing[TestTriageNotesTable.id]
        // Escaping makes characters in the key match literally, and every bracketed occurrence
        // plus its trailing whitespace is removed. For example, key ABC-1 on "[ABC-1] flaky"
        // leaves "flaky", while "[ABC-1]" alone leaves an empty string.
        val cleaned = existing[TestTriageNotesTable.notes]
            .replace(Regex("""\[${Regex.escape(jiraKey)}\]\s*"""), "")
            .trim()

        // A note that held only the Jira reference is removed entirely
        if (cleaned.isEmpty()) {
            // Deletes by the id of the row that was read, not by the triple.
            TestTriageNotesTable.deleteWhere { TestTriageNotesTable.id eq noteId }
        } else {
            TestTriageNotesTable.update({
                (TestTriageNotesTable.buildId eq buildId) and
                (TestTriageNotesTable.className eq className) and
                (TestTriageNotesTable.testName eq testName)
            }) {
                it[TestTriageNotesTable.notes] = cleaned
                // Refreshing updatedAt moves the note up in the ordering used by
                // getAllTestTriageNotes.
                it[updatedAt] = LocalDateTime.now()
            }
        }
    }

    // --- Test Tags ---

    fun getTestTags(className: String, testName: String): List<String> =
        DatabaseManager.transaction(TriageRepositoryGetTestTagsClosure(className, testName))

    fun addTestTag(className: String, testName: String, tag: String): Unit = DatabaseManager.transaction {
        val existing = TestTagsTable.selectAll().where {
            (TestTagsTable.className eq className) and
                (TestTagsTable.testName eq testName) and
                (TestTagsTable.tag eq tag)
        }
            .firstOrNull()

        // Check-then-insert within one transaction, so re-adding an existing tag is silently
        // ignored rather than duplicated.
        if (existing == null) {
            TestTagsTable.insert {
                // Each tag row gets a random UUID string as its key.
                it[TestTagsTable.id] = UUID.randomUUID().toString()
                it[TestTagsTable.className] = className
                it[TestTagsTable.testName] = testName
                it[TestTagsTable.tag] = tag
                it[createdAt] = LocalDateTime.now()
            }
        }
    }

    fun removeTestTag(className: String, testName: String, tag: String) {
        DatabaseManager.transaction(TriageRepositoryRemoveTestTagClosure(className, testName, tag))
    }

    private fun resolveUserName(userId: String): String? {
        return try {
            // Reaches through Exposed to the raw JDBC connection. Any failure yields null, such as
            // having no current transaction or a failing query.
            val conn = TransactionManager.current().connection.connection as Connection
            conn.prepareStatement("SELECT name FROM users WHERE id = ? LIMIT 1").use { statement ->
                statement.setString(1, userId)
                val rs = statement.executeQuery()
                // Reads the first column of the first row, or null when no user has this id.
                if (rs.next()) rs.getString(1) else null
            }
        } catch (_: Exception) { null }
    }

    /**
     * Timestamps are turned into text with LocalDateTime.toString. userName may be null when the
     * lookup finds nothing or fails.
     */
    internal fun toBuildTriageMap(row: ResultRow): Map<String, Any?> {
        val userId = row[BuildTriageNotesTable.userId]
        return mapOf(
            "id" to row[BuildTriageNotesTable.id],
            "buildId" to row[BuildTriageNotesTable.buildId],
            "notes" to row[BuildTriageNotesTable.notes],
            "userId" to userId,
            "userName" to resolveUserName(userId),
            "createdAt" to row[BuildTriageNotesTable.createdAt].toString(),
            "updatedAt" to row[BuildTriageNotesTable.updatedAt].toString(),
        )
    }

    /**
     * Runs one user-name query per row, so mapping a long list costs one extra query per note.
     */
    internal fun toTestTriageMap(row: ResultRow): Map<String, Any?> {
        val userId = row[TestTriageNotesTable.userId]
        // The builds column is absent when the row was not selected through the builds join
        val buildNumber = try { row[BuildsTable.buildNumber] } catch (_: Exception) { null }
        return mapOf(
            "id" to row[TestTriageNotesTable.id],
            "buildId" to row[TestTriageNotesTable.buildId],
            "buildNumber" to buildNumber,
            "className" to row[TestTriageNotesTable.className],
            "testName" to row[TestTriageNotesTable.testName],
            "notes" to row[TestTriageNotesTable.notes],
            "userId" to userId,
            "userName" to resolveUserName(userId),
            "createdAt" to row[TestTriageNotesTable.createdAt].toString(),
            "updatedAt" to row[TestTriageNotesTable.updatedAt].toString(),
        )
    }
}
