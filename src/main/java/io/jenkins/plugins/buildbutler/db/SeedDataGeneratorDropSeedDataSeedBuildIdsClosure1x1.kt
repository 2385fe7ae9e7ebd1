package io.jenkins.plugins.buildbutler.db

import io.jenkins.plugins.buildbutler.db.tables.BuildsTable

import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder

internal object SeedDataGeneratorDropSeedDataSeedBuildIdsClosure1x1 : Function1<SqlExpressionBuilder, Op<Boolean>> {
    override fun invoke(p1: SqlExpressionBuilder): Op<Boolean> =
        p1.run { BuildsTable.jenkinsInstanceId eq "seed.buildbutler" }
}
