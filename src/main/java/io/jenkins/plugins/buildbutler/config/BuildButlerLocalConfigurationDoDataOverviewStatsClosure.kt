/*
 * Counts rows in BuildButler's database tables and returns labeled totals for a data overview, in
 * a fixed display order. The object is itself a function from Transaction to list, so it can be
 * passed wherever such a lambda is expected. It must be invoked while an Exposed transaction is
 * open, since each count runs as a query there.
 */
package io.jenkins.plugins.buildbutler.config

import io.jenkins.plugins.buildbutler.db.tables.AgentsTable
import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.ConsoleLogsTable
import io.jenkins.plugins.buildbutler.db.tables.EmailLogsTable
import io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable
import io.jenkins.plugins.buildbutler.db.tables.SecurityReportsTable
import io.jenkins.plugins.buildbutler.db.tables.SlackNotificationLogsTable
import io.jenkins.plugins.buildbutler.db.tables.TestCasesTable
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.selectAll

/**
 * Queries live row counts for every table BuildButler manages and returns
 * them as a list of (label, count) pairs, in a stable display order.
 */
internal object BuildButlerLocalConfigurationDoDataOverviewStatsClosure : (Transaction) -> List<Pair<String, Long>> {
    /**
     * Nine separate count queries run in list order. "Jobs" counts distinct job names in the
     * builds table, not rows, so three builds of two jobs give 2.
     */
    override fun invoke(tx: Transaction): List<Pair<String, Long>> = listOf(
        "Jobs"              to BuildsTable.select(BuildsTable.jobName).withDistinct().count(),
        "Builds"            to BuildsTable.selectAll().count(),
        "Tests"             to TestCasesTable.selectAll().count(),
        "Agents"            to AgentsTable.selectAll().count(),
        "Pipeline Stages"   to PipelineStagesTable.selectAll().count(),
        "Raw Logs"          to ConsoleLogsTable.selectAll().count(),
        "Security Reports"  to SecurityReportsTable.selectAll().count(),
        "Emails Sent"       to EmailLogsTable.selectAll().count(),
        "Slack Messages"    to SlackNotificationLogsTable.selectAll().count()
    )
}
