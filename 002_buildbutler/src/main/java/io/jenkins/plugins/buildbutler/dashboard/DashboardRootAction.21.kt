package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.alm.AlmSyncer
import io.jenkins.plugins.buildbutler.collectors.TestCaseData
import java.util.logging.Level
import java.util.logging.Logger
import jenkins.model.Jenkins
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse
import org.kohsuke.stapler.verb.POST

@Suppress("unused")
open class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
    }

    class LicenseException(message: String) : RuntimeException(message)

    // ═══════════════════════════════════════════════════════════════
    // API: Test ALM Test Sync
    // Reads ALM settings from local config, syncs sample/demo test data
    // to ALM, returns the URL to the resulting test set.
    // ═══════════════════════════════════════════════════════════════
    @POST
    fun doTestAlmSync(req: StaplerRequest, rsp: StaplerResponse) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")

        try {
            Jenkins.get().checkPermission(Jenkins.ADMINISTER)
            val cfg = config()

            val result = run {
                // Check ALM is enabled
                if (!cfg.almEnabled) return@run mapOf("success" to false, "message" to "ALM is not enabled.")
                if (cfg.almUrl.isBlank() || cfg.almUsername.isBlank() || cfg.getAlmPasswordValue().isBlank()) {
                    return@run mapOf("success" to false, "message" to "ALM URL, username, or password is not configured.")
                }

                // Parse mappings
                val mappingsJson = cfg.almMappingsJson
                if (mappingsJson.isBlank()) return@run mapOf("success" to false, "message" to "No ALM job mappings configured.")

                val mappings = try {
                    val type = DashboardRootActionDoTestAlmSyncMappingsTypeClosure1x1().type
                    Gson().fromJson<List<AlmSyncer.MappingRule>?>(mappingsJson, type)
                } catch(e: Exception) {
                    return@run mapOf("success" to false, "message" to "Invalid ALM mappings JSON: ${e.message}")
                }
                if (mappings == null) return@run mapOf("success" to false, "message" to "Failed to parse ALM mappings JSON.")
                if (mappings.isEmpty()) return@run mapOf("success" to false, "message" to "No mapping rules found.")

                // Generate sample test data
                val sampleClasses = listOf("com.example.ApiTest", "com.example.AuthTest", "com.example.DataTest", "com.example.UiTest", "com.example.IntegrationTest")
                val sampleTests = (1..10).map { i ->
                    TestCaseData(
                        className = sampleClasses[(i - 1) % sampleClasses.size],
                        method = "testMethod$i",
                        status = when { i <= 7 -> "PASSED"; i <= 9 -> "FAILED"; else -> "SKIPPED" },
                        duration = 0.5 + i * 0.1
                    )
                }

                val vars = mapOf("JOB_NAME" to "test-sync", "BUILD_NUMBER" to "0", "GIT_BRANCH" to "main")

                // Extract domain/project pairs from XML format
                val xmlProjects = AlmSyncer.parseProjectsFromMappingsXml(cfg.almMappingsXml)
                val projectsToSync = if (xmlProjects.isNotEmpty()) xmlProjects else
                    // Fallback to job-format rules
                    mappings.filter { it.domain.isNotBlank() && it.project.isNotBlank() }
                        .map { it.domain to it.project }.distinct()

                if (projectsToSync.isEmpty()) return@run mapOf("success" to false, "message" to "No domain/project pairs found in XML mappings or job rules.")

                // Sync to ALL configured projects
                data class ProjectResult(val project: String, val url: String?, val defects: List<String>, val defectErrors: List<String>, val error: String?)
                val results = mutableListOf<ProjectResult>()

                for ((domain, project) in projectsToSync) {
                    val rule = ruleFor(mappings, domain, project)

                    val testLabDir = interpolateLocal(vars, rule.testLabDirectory.ifBlank { "Root\\BuildButler\\TestSync" })
                    val testSetName = interpolateLocal(vars, rule.testSet.ifBlank { "BuildButler Test Sync" })
                    val fieldMappings = AlmSyncer.parseAlmFieldMappingsForProject(cfg.almMappingsXml, domain, project)

                    try {
                        val res = AlmSyncer.triggerSyncDirect(
                            domain = domain, project = project,
                            testPlanDir = rule.testPlanDirectory.ifBlank { "Subject\\BuildButler" },
                            testLabDir = testLabDir, testSetName = testSetName,
                            testResults = sampleTests, vars = emptyMap(),
                            defectConfig = AlmSyncer.DefectConfig("Create"),
                            fieldMappings = fieldMappings, nonBlocking = true, localConfig = cfg
                        )
                        results.add(ProjectResult("$domain/$project", res.testSetUrl, res.createdDefects, res.defectErrors, null))
                    } catch (e: Exception) {
                        LOGGER.log(Level.WARNING, "[Build Butler Local] ALM test sync error for $domain/$project", e)
                        results.add(ProjectResult("$domain/$project", null, emptyList(), emptyList(), e.message))
                    }
                }

                // Build summary
                val successes = results.filter { it.url != null }
                val errors = results.filter { it.error != null }

                if (errors.isNotEmpty() && successes.isEmpty()) {
                    val errMsg = errors.joinToString("\n", transform = DashboardRootActionDoTestAlmSyncMsgClosure1x1)
                    return@run mapOf("success" to false, "message" to "Sync failed:\n$errMsg")
                }

                val totalPassed = sampleTests.count { it.status == "PASSED" }
                val totalFailed = sampleTests.count { it.status == "FAILED" }
                val totalSkipped = sampleTests.count { it.status == "SKIPPED" }
                val syncLines = successes.joinToString(
                    "\n",
                    transform = DashboardRootActionDoTestAlmSyncSuccessLinesClosure1x1(totalPassed, totalFailed, totalSkipped)
                )
                val errLines = if (errors.isEmpty()) "" else "\nErrors:\n" + errors.joinToString("\n", transform = DashboardRootActionDoTestAlmSyncErrorLinesClosure1x1)
                val msg = "Test sync complete:\n$syncLines$errLines"

                mapOf("success" to true, "message" to msg, "almTestSetUrl" to (successes.firstOrNull()?.url ?: ""))
            }

            // Set HTTP status if specified
            (result["_statusCode"] as? Int)?.let { rsp.status = it }

            // Write JSON without metadata
            val output = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(output))

        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf(
                "success" to false,
                "licenseRequired" to true,
                "error" to e.message
            )))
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
