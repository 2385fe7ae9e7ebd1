/*
 * Returns every distinct tag stored in TestTagsTable, sorted in natural string order.
 */
package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.TestTagsTable
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.selectAll

internal object DashboardRootActionDoApiTestTagsListTagsClosure1x1 : (Transaction) -> List<String> {
    override fun invoke(transaction: Transaction): List<String> =
        TestTagsTable.selectAll().map { it[TestTagsTable.tag] }.distinct().sorted()
}
