package io.jenkins.plugins.buildbutler.db.repositories

import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import org.jetbrains.exposed.sql.Expression

/** Ключ соединения со стороны BuildsTable: идентификатор сборки. */
internal object TestRepositoryGetTestHistoryClosure1x2 : (BuildsTable) -> Expression<*> {
    override fun invoke(table: BuildsTable): Expression<*> = BuildsTable.id
}
