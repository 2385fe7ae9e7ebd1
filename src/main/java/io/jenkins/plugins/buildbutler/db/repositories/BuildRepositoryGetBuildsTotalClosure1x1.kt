/*
 * Holds a finished Boolean condition and exposes it as a function over an Exposed expression
 * builder.
 */
package io.jenkins.plugins.buildbutler.db.repositories

import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder

internal class BuildRepositoryGetBuildsTotalClosure1x1(
    private val whereClause: Op<Boolean>,
) : (SqlExpressionBuilder) -> Op<Boolean> {
    /**
     * Ignores the builder it is given and returns the stored condition unchanged each time.
     */
    override fun invoke(where: SqlExpressionBuilder): Op<Boolean> = whereClause
}
