package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.analytics.PostHogClient
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.tables.BuildsTable
import io.jenkins.plugins.buildbutler.db.tables.PipelineStagesTable
import java.time.LocalDate
import java.util.logging.Level
import java.util.logging.Logger
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greaterEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.lessEq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.innerJoin
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON: Gson = GsonBuilder()
            .serializeNulls()
            .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
            .create()
    }

    // -------------------------------------------------------------------------
    // REST API endpoints
    // -------------------------------------------------------------------------

    fun doApiSummary(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()

            val days = req.getParameter("days")?.toIntOrNull() ?: 30
            val fromParam = req.getParameter("from")
            val toParam = req.getParameter("to")

            PostHogClient.capture("overview.viewed", mapOf("days" to days))

            val since = fromParam?.let { LocalDate.parse(it) } ?: LocalDate.now().minusDays(days.toLong())
            val until = toParam?.let { LocalDate.parse(it) } ?: LocalDate.now()
            val sinceStr = since.toString()
            val untilExclusiveStr = until.plusDays(1).toString()

            val seedFilter = if (excludeSeed()) "AND b.jenkins_instance_id != 'seed.buildbutler'" else ""
            val flakySeedFilter = if (excludeSeed()) "WHERE jenkins_instance_id != 'seed.buildbutler'" else ""

            val data = DatabaseManager.transaction(
                DashboardRootActionDoApiSummaryDataClosure1x1(sinceStr, untilExclusiveStr, seedFilter, flakySeedFilter)
            )

            val result = mapOf("success" to true, "data" to data)
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            val output = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(output))

        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = 500
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
        }
    }

    fun doApiStageHeatmap(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            ensureDb()
            val from = req.getParameter("from")
            val to = req.getParameter("to")
            val days = req.getParameter("days")?.toIntOrNull() ?: 30

            val since = from?.let { LocalDate.parse(it) } ?: LocalDate.now().minusDays(days.toLong())
            val until = to?.let { LocalDate.parse(it) } ?: LocalDate.now()
            val sinceStr = since.toString()
            val untilExclusiveStr = until.plusDays(1).toString()

            val data = DatabaseManager.transaction {
                val seedCond = buildSeedFilter()
                val retentionCond = BuildsTable.isArchived eq false
                val dateCond = (BuildsTable.startedAt greaterEq sinceStr) and (BuildsTable.startedAt lessEq untilExclusiveStr)

                val rows = PipelineStagesTable.innerJoin(
                    BuildsTable,
                    DashboardRootActionDoApiStageHeatmapDataRowsClosure1x1x1,
                    DashboardRootActionDoApiStageHeatmapDataRowsClosure1x1x2
                )
                    .select(PipelineStagesTable.stageName, PipelineStagesTable.duration, BuildsTable.startedAt)
                    .where(DashboardRootActionDoApiStageHeatmapDataRowsClosure1x1x3(dateCond, seedCond, retentionCond))
                    .map { Triple(it[PipelineStagesTable.stageName], it[PipelineStagesTable.duration], it[BuildsTable.startedAt]) }

                val allDurations = rows.map { it.second.toInt() }

                // Use the shared bucket calculation
                val (bucketLabels, bucketBounds) = computeDynamicBuckets(allDurations)
                val numBuckets = bucketLabels.size

                val byStageName = mutableMapOf<String, Array<IntArray>>()
                for ((stageName, dur, startedAt) in rows) {
                    val durationMs = dur.toInt()
                    val hour = try {
                        val tIdx = startedAt.indexOf('T')
                        if (tIdx >= 0 && tIdx + 3 <= startedAt.length) startedAt.substring(tIdx + 1, tIdx + 3).toIntOrNull() ?: 0 else 0
                    } catch (e: Exception) { 0 }

                    // Find which bucket this duration falls into
                    var bucketIdx = numBuckets - 1
                    for (i in 1 until bucketBounds.size) {
                        if (durationMs < bucketBounds[i]) {
                            bucketIdx = i - 1
                            break
                        }
                    }
                    val cells = byStageName.getOrPut(stageName) { Array(24) { IntArray(numBuckets) } }
                    cells[hour.coerceIn(0, 23)][bucketIdx]++
                }

                val stages = byStageName.map { (name, cells) ->
                    mapOf("stageName" to name, "cells" to cells.map { it.toList() })
                }

                mapOf(
                    "stages" to stages,
                    "bucketLabels" to bucketLabels,
                    "bucketBounds" to bucketBounds
                )
            }

            val result = mapOf("success" to true, "data" to data)
            (result["_statusCode"] as? Int)?.let { rsp.status = it }
            val output = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(output))

        } catch (e: IllegalStateException) {
            LOGGER.log(Level.WARNING, "API error (state)", e)
            rsp.status = 503
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Service unavailable"))))
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "API error", e)
            rsp.status = 500
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "error" to (e.message ?: "Internal server error"))))
        }
    }

}
