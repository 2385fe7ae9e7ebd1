package io.jenkins.plugins.buildbutler.dashboard

import io.jenkins.plugins.buildbutler.db.tables.BuildTriageNotesTable
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder

/**
 * Where clause for looking up an existing triage note by build.
 */
internal class DashboardRootActionDoApiBuildTriageNoteSaveExistingClosure1x1x1(private val buildId: String) : (SqlExpressionBuilder) -> Op<Boolean> {
    /**
     * The `with` scope lets `eq` resolve against the builder, giving a match on this build id.
     */
    override fun invoke(builder: SqlExpressionBuilder): Op<Boolean> = with(builder) { BuildTriageNotesTable.buildId eq buildId }
}
