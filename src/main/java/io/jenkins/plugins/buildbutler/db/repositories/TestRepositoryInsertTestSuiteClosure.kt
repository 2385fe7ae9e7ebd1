/*
 * Inserts one test-suite row with the caller's id, counts and duration plus the current time. It
 * then returns that same id, so the caller can link test cases to the suite. The insert statement
 * is built by hand and executed on the current transaction.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.TestSuitesTable
import java.time.LocalDateTime
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.statements.InsertStatement
import org.jetbrains.exposed.sql.transactions.TransactionManager

/**
 * Lambda: inserts a single test suite row and returns its id.
 */
class TestRepositoryInsertTestSuiteClosure(
    private val id: String,
    private val buildId: String,
    private val name: String,
    private val totalCount: Int,
    private val passCount: Int,
    private val failCount: Int,
    private val skipCount: Int,
    private val duration: Double,
) : (Transaction) -> String {

    override fun invoke(transaction: Transaction): String {
        // isIgnore = false builds a plain insert, not an insert-ignore, so a row the database
        // rejects raises an error instead of being skipped.
        InsertStatement<Number>(TestSuitesTable, isIgnore = false).apply {
            set(TestSuitesTable.id, id)
            set(TestSuitesTable.buildId, buildId)
            set(TestSuitesTable.name, name)
            set(TestSuitesTable.totalCount, totalCount)
            set(TestSuitesTable.passCount, passCount)
            set(TestSuitesTable.failCount, failCount)
            set(TestSuitesTable.skipCount, skipCount)
            set(TestSuitesTable.duration, duration)
            set(TestSuitesTable.createdAt, LocalDateTime.now())
            // The statement executes on TransactionManager.current(), not on the transaction
            // parameter, so it needs an active transaction on this thread.
            execute(TransactionManager.current())
        }
        // The id returned is the one passed in, not a value read back from the database.
        return id
    }
}
