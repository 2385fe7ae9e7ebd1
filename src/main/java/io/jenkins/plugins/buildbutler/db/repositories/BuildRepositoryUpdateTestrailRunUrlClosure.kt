/*
 * Sets the testrail run URL on the builds row whose id equals buildId, once invoked inside an open
 * Exposed transaction.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.update

/**
 * Transaction lambda: updates the testrail run URL for a build.
 */
internal class BuildRepositoryUpdateTestrailRunUrlClosure(private val buildId: String, private val url: String) : (Transaction) -> Unit {
    override fun invoke(transaction: Transaction) {
        // If no row has that id, nothing changes and no error is raised, because the updated-row
        // count is discarded.
        BuildsTable.update({ BuildsTable.id eq buildId }) {
            it[BuildsTable.testrailRunUrl] = url
        }
    }
}
