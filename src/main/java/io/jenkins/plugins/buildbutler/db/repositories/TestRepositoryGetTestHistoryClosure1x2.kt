package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import org.jetbrains.exposed.sql.Expression

/** Join key on the BuildsTable side: the build id. */
internal object TestRepositoryGetTestHistoryClosure1x2 : (BuildsTable) -> Expression<*> {
    /**
     * BuildsTable.id is the build side of the test-case join.
     */
    override fun invoke(table: BuildsTable): Expression<*> = BuildsTable.id
}
