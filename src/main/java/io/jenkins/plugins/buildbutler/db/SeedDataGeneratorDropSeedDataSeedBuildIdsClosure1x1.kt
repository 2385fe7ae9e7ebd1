/*
 * Builds the Exposed condition matching builds of the seed Jenkins instance, in the shape of a
 * where-clause lambda.
 */
package io.jenkins.plugins.buildbutler.db

import io.jenkins.plugins.buildbutler.db.tables.BuildsTable

import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder

internal object SeedDataGeneratorDropSeedDataSeedBuildIdsClosure1x1 : Function1<SqlExpressionBuilder, Op<Boolean>> {
    override fun invoke(builder: SqlExpressionBuilder): Op<Boolean> =
        builder.run { BuildsTable.jenkinsInstanceId eq "seed.buildbutler" }
}
