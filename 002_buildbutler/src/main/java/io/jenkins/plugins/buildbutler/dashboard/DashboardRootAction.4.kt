package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.TestRepository
import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.logging.Level
import java.util.logging.Logger
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greaterEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.lessEq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.innerJoin
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
    }

    // Custom exception for license-related failures (mapped to HTTP 402).
    class LicenseException(message: String) : RuntimeException(message)
    // ------------------------------------------------------------------
    // API: Pipeline duration analytics
    // ------------------------------------------------------------------

    fun doApiPipelineDurations(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()

            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            val fromStr = req.getParameter("from")
            val toStr = req.getParameter("to")
            val startDate: LocalDate
            val endDate: LocalDate

            if (fromStr != null) {
                startDate = LocalDate.parse(fromStr.take(10))
            } else {
                startDate = LocalDate.now().minusDays(days.toLong())
            }
            if (toStr != null) {
                endDate = LocalDate.parse(toStr.take(10))
            } else {
                endDate = LocalDate.now()
            }

            // The day after endDate serves as upper bound so builds from the whole end date
            // are included; startedAt is compared as an ISO-8601 string.
            val since = startDate.toString()
            val untilExcl = endDate.plusDays(1).toString()

            val data = DatabaseManager.transaction {
                val seedFilter = buildSeedFilter()
                val dateRange = (BuildsTable.startedAt greaterEq since) and
                    (BuildsTable.startedAt lessEq untilExcl)
                val notArchived = BuildsTable.isArchived eq false

                val rows = PipelineStagesTable.innerJoin(
                    BuildsTable,
                    DashboardRootActionDoApiPipelineDurationsDataRowsClosure1x1x1,
                    DashboardRootActionDoApiPipelineDurationsDataRowsClosure1x1x2
                )
                    .select(
                        PipelineStagesTable.stageName, PipelineStagesTable.duration, PipelineStagesTable.status,
                        BuildsTable.id, BuildsTable.jobName, BuildsTable.buildNumber,
                        BuildsTable.status, BuildsTable.branch, BuildsTable.startedAt
                    )
                    .where(DashboardRootActionDoApiPipelineDurationsDataRowsClosure1x1x3(dateRange, seedFilter, notArchived))
                    .toList()

                // Group by stage name
                val grouped = rows.groupBy { it[PipelineStagesTable.stageName] }

                grouped.map { (stageName, stageRows) ->
                    val durations = stageRows.map { it[PipelineStagesTable.duration] }
                    val sorted = durations.sorted()

                    val avgDur = if (durations.isNotEmpty()) durations.average() / 1000.0 else 0.0
                    val minDur = if (durations.isNotEmpty()) durations.min().toDouble() / 1000.0 else 0.0
                    val maxDur = if (durations.isNotEmpty()) durations.max().toDouble() / 1000.0 else 0.0
                    val p95Dur = if (sorted.isNotEmpty()) percentile(sorted, 95).toDouble() / 1000.0 else 0.0

                    val dataPoints = stageRows.map { row ->
                        val dateStr = row[BuildsTable.startedAt]
                        val parsedMs = try {
                            Instant.parse(dateStr).toEpochMilli()
                        } catch (_: Exception) {
                            try {
                                LocalDateTime.parse(dateStr)
                                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                            } catch (_: Exception) { 0L }
                        }
                        mapOf(
                            "x" to parsedMs,
                            "y" to (row[PipelineStagesTable.duration].toDouble() / 1000.0),
                            "jobName" to row[BuildsTable.jobName],
                            "buildId" to row[BuildsTable.id],
                            "buildNumber" to row[BuildsTable.buildNumber],
                            "status" to row[BuildsTable.status],
                            "branch" to row[BuildsTable.branch],
                            "dateStr" to dateStr
                        )
                    }

                    mapOf(
                        "stageName" to stageName,
                        "stats" to mapOf(
                            "avgDuration" to avgDur,
                            "minDuration" to minDur,
                            "maxDuration" to maxDur,
                            "p95Duration" to p95Dur,
                            "executions" to stageRows.size
                        ),
                        "dataPoints" to dataPoints
                    )
                }
            }

            val wrapped = mapOf("success" to true, "data" to data)
            (wrapped["_statusCode"] as? Int)?.let { rsp.status = it }
            val body = wrapped.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(body))
        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(
                GSON.toJson(
                    mapOf(
                        "success" to false,
                        "licenseRequired" to true,
                        "error" to e.message
                    )
                )
            )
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

    // ------------------------------------------------------------------
    // API: Test Health Summary
    // ------------------------------------------------------------------

    fun doApiTestHealthSummary(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            ensureDb()
            PostHogClient.capture("tests.health_viewed")
            val data = TestRepository.getTestHealthSummary()
            val wrapped = mapOf("success" to true, "data" to data)
            (wrapped["_statusCode"] as? Int)?.let { rsp.status = it }
            val body = wrapped.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(body))
        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(
                GSON.toJson(
                    mapOf(
                        "success" to false,
                        "licenseRequired" to true,
                        "error" to e.message
                    )
                )
            )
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
}
