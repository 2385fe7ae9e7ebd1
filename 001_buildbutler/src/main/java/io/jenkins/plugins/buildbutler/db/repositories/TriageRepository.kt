package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.BuildTriageNotesTable
import io.jenkins.plugins.buildbutler.db.tables.TestTagsTable
import io.jenkins.plugins.buildbutler.db.tables.TestTriageNotesTable
import java.time.LocalDateTime
import java.util.UUID
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.TextColumnType
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.TransactionManager

/**
 * Repository for triage notes and test tags.
 */
object TriageRepository {

    fun resolveUserId(jenkinsUsername: String): String =
        DatabaseManager.transaction(TriageRepositoryResolveUserIdClosure(jenkinsUsername))

    fun getBuildTriageNote(buildId: String): Map<String, Any?>? = DatabaseManager.transaction {
        BuildTriageNotesTable.selectAll().where { BuildTriageNotesTable.buildId eq buildId }
            .firstOrNull()
            ?.toBuildTriageMap()
    }

    fun upsertBuildTriageNote(buildId: String, notes: String, userId: String): Unit =
        DatabaseManager.transaction(TriageRepositoryUpsertBuildTriageNoteClosure(buildId, notes, userId))

    fun deleteBuildTriageNote(buildId: String): Unit = DatabaseManager.transaction {
        BuildTriageNotesTable.deleteWhere { BuildTriageNotesTable.buildId eq buildId }
    }

    fun getTestTriageNote(buildId: String, className: String, testName: String): Map<String, Any?>? =
        DatabaseManager.transaction(TriageRepositoryGetTestTriageNoteClosure(buildId, className, testName))

    fun upsertTestTriageNote(buildId: String, className: String, testName: String, notes: String, userId: String): Unit =
        DatabaseManager.transaction(
            TriageRepositoryUpsertTestTriageNoteClosure(buildId, className, testName, notes, userId)
        )

    fun getAllTestTriageNotes(): List<Map<String, Any?>> = DatabaseManager.transaction {
        TestTriageNotesTable.selectAll().orderBy(TestTriageNotesTable.updatedAt, SortOrder.DESC)
            .map { it.toTestTriageMap() }
    }

    fun deleteTestTriageNote(noteId: String): Boolean = DatabaseManager.transaction {
        val deleted = TestTriageNotesTable.deleteWhere { TestTriageNotesTable.id eq noteId }
        deleted > 0
    }

    fun getTestTags(className: String, testName: String): List<String> =
        DatabaseManager.transaction(TriageRepositoryGetTestTagsClosure(className, testName))

    fun addTestTag(className: String, testName: String, tag: String): Unit = DatabaseManager.transaction {
        val existing = TestTagsTable.selectAll().where {
            (TestTagsTable.className eq className) and
                (TestTagsTable.testName eq testName) and
                (TestTagsTable.tag eq tag)
        }
            .firstOrNull()

        if (existing == null) {
            TestTagsTable.insert {
                it[TestTagsTable.id] = UUID.randomUUID().toString()
                it[TestTagsTable.className] = className
                it[TestTagsTable.testName] = testName
                it[TestTagsTable.tag] = tag
                it[createdAt] = LocalDateTime.now()
            }
        }
    }

    fun removeTestTag(className: String, testName: String, tag: String): Unit =
        DatabaseManager.transaction(TriageRepositoryRemoveTestTagClosure(className, testName, tag))

    // Looks up the display name of a user in the current transaction; null if missing or on any error.
    private fun resolveUserName(userId: String): String? =
        try {
            val conn = TransactionManager.current().connection
            val statement = conn.prepareStatement("SELECT name FROM users WHERE id = ? LIMIT 1", false)
            statement.fillParameters(listOf(TextColumnType() to userId))
            val rs = statement.executeQuery()
            if (rs.next()) rs.getString(1) else null
        } catch (e: Exception) {
            null
        }

    internal fun ResultRow.toBuildTriageMap(): Map<String, Any?> {
        val userId = this[BuildTriageNotesTable.userId]
        return mapOf(
            "id" to this[BuildTriageNotesTable.id],
            "buildId" to this[BuildTriageNotesTable.buildId],
            "notes" to this[BuildTriageNotesTable.notes],
            "userId" to userId,
            "userName" to resolveUserName(userId),
            "createdAt" to this[BuildTriageNotesTable.createdAt].toString(),
            "updatedAt" to this[BuildTriageNotesTable.updatedAt].toString()
        )
    }

    internal fun ResultRow.toTestTriageMap(): Map<String, Any?> {
        val userId = this[TestTriageNotesTable.userId]
        return mapOf(
            "id" to this[TestTriageNotesTable.id],
            "buildId" to this[TestTriageNotesTable.buildId],
            "className" to this[TestTriageNotesTable.className],
            "testName" to this[TestTriageNotesTable.testName],
            "notes" to this[TestTriageNotesTable.notes],
            "userId" to userId,
            "userName" to resolveUserName(userId),
            "createdAt" to this[TestTriageNotesTable.createdAt].toString(),
            "updatedAt" to this[TestTriageNotesTable.updatedAt].toString()
        )
    }
}
