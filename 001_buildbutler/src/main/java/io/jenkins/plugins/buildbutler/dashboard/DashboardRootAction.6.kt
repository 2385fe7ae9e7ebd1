package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.db.repositories.TestRepository
import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable
import java.time.LocalDate
import java.util.logging.Level
import java.util.logging.Logger
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.innerJoin
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)

        private val GSON: Gson = GsonBuilder()
            .serializeNulls()
            .setPrettyPrinting()
            .create()
    }

    /** Per-stage duration statistics and data points for the requested date range, as JSON. */
    fun doApiPipelineDurations(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            val fromStr = req.getParameter("from")
            val toStr = req.getParameter("to")
            val fromDate = if (fromStr != null) LocalDate.parse(fromStr) else LocalDate.now().minusDays(days.toLong())
            val toDate = if (toStr != null) LocalDate.parse(toStr) else LocalDate.now()
            val startDate = fromDate.toString()
            val endDate = toDate.plusDays(1).toString()

            val data = io.jenkins.plugins.buildbutler.db.DatabaseManager.transaction {
                val seedFilter = buildSeedFilter()
                val notArchived = with(SqlExpressionBuilder) { BuildsTable.isArchived eq false }
                val dateRange = with(SqlExpressionBuilder) {
                    (BuildsTable.startedAt greaterEq startDate) and (BuildsTable.startedAt lessEq endDate)
                }
                val stageRows = PipelineStagesTable
                    .innerJoin(
                        BuildsTable,
                        DashboardRootActionDoApiPipelineDurationsDataRowsClosure1x1x1,
                        DashboardRootActionDoApiPipelineDurationsDataRowsClosure1x1x2
                    )
                    .select(
                        PipelineStagesTable.stageName,
                        PipelineStagesTable.duration,
                        PipelineStagesTable.status,
                        BuildsTable.id,
                        BuildsTable.jobName,
                        BuildsTable.buildNumber,
                        BuildsTable.status,
                        BuildsTable.branch,
                        BuildsTable.startedAt
                    )
                    .where(DashboardRootActionDoApiPipelineDurationsDataRowsClosure1x1x3(dateRange, seedFilter, notArchived))
                    .toList()

                val groupedByStage = stageRows.groupBy { it[PipelineStagesTable.stageName] }

                groupedByStage.map { (stageName, rows) ->
                    val durations = rows.map { it[PipelineStagesTable.duration] }
                    val sortedDurations = durations.sorted()

                    mapOf(
                        "stageName" to stageName,
                        "stats" to mapOf(
                            "avgDuration" to if (durations.isNotEmpty()) durations.average() / 1000.0 else 0.0,
                            "minDuration" to if (durations.isNotEmpty()) durations.min().toDouble() / 1000.0 else 0.0,
                            "maxDuration" to if (durations.isNotEmpty()) durations.max().toDouble() / 1000.0 else 0.0,
                            "p95Duration" to if (sortedDurations.isNotEmpty()) percentile(sortedDurations, 95) / 1000.0 else 0.0,
                            "executions" to rows.size
                        ),
                        "dataPoints" to rows.map { row ->
                            val dateStr = row[BuildsTable.startedAt]
                            val ts = try {
                                java.time.Instant.parse(dateStr).toEpochMilli()
                            } catch (_: Exception) {
                                try {
                                    java.time.LocalDateTime.parse(dateStr)
                                        .atZone(java.time.ZoneId.systemDefault())
                                        .toInstant().toEpochMilli()
                                } catch (_: Exception) { 0L }
                            }
                            mapOf(
                                "x" to ts,
                                "y" to row[PipelineStagesTable.duration].toDouble() / 1000.0,
                                "jobName" to row[BuildsTable.jobName],
                                "buildId" to row[BuildsTable.id],
                                "buildNumber" to row[BuildsTable.buildNumber],
                                "status" to row[BuildsTable.status],
                                "branch" to row[BuildsTable.branch],
                                "dateStr" to dateStr
                            )
                        }
                    )
                }
            }

            val resp = mapOf("success" to true, "data" to data)
            @Suppress("UNCHECKED_CAST")
            val statusCode = resp["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            // Remove internal _statusCode before serializing
            val clean = resp.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(clean))
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503
            rsp.writer.write(
                GSON.toJson(
                    mapOf(
                        "success" to false,
                        "error" to (e.message ?: "Service unavailable")
                    )
                )
            )
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = 500
            rsp.writer.write(
                GSON.toJson(
                    mapOf(
                        "success" to false,
                        "error" to (e.message ?: "Internal server error")
                    )
                )
            )
        }
    }

    /** Test health summary as JSON. */
    fun doApiTestHealthSummary(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            io.jenkins.plugins.buildbutler.analytics.PostHogClient.capture("tests.health_viewed")
            val data = TestRepository.getTestHealthSummary()
            val resp = mapOf("success" to true, "data" to data)
            @Suppress("UNCHECKED_CAST")
            val statusCode = resp["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val clean = resp.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(clean))
        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503
            rsp.writer.write(
                GSON.toJson(
                    mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))
                )
            )
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = 500
            rsp.writer.write(
                GSON.toJson(
                    mapOf("success" to false, "error" to (e.message ?: "Internal server error"))
                )
            )
        }
    }

}
