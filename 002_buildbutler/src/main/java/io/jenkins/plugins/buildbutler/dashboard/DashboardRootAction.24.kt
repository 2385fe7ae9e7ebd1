package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.Gson
import hudson.model.RootAction
import io.jenkins.plugins.buildbutler.alm.AlmSyncer
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.storage.S3StorageClient
import java.util.logging.Level
import java.util.logging.Logger
import org.kohsuke.stapler.StaplerResponse

class DashboardRootAction : RootAction {

    companion object {
        private val LOGGER = Logger.getLogger(DashboardRootAction::class.java.name)
        private val GSON = Gson()
    }

    class LicenseException(message: String) : RuntimeException(message)

    private fun getS3Client(): S3StorageClient? {
        val cfg = config()
        if (cfg.s3BucketName.isNotBlank() && cfg.getS3AccessKeyIdValue().isNotBlank()) {
            return S3StorageClient(
                cfg.s3EndpointUrl, cfg.s3BucketName,
                cfg.getS3AccessKeyIdValue(), cfg.getS3SecretAccessKeyValue(),
                cfg.s3Region, cfg.s3PathPrefix, cfg.s3UsePathStyle
            )
        }
        return null
    }

    private inline fun withJsonResponse(rsp: StaplerResponse, block: () -> Map<String, Any?>) {
        rsp.contentType = "application/json;charset=UTF-8"
        rsp.setHeader("Cache-Control", "no-cache, no-store")
        try {
            val result = block()
            val statusCode = result["_statusCode"] as? Int
            if (statusCode != null) rsp.status = statusCode
            val output = result.filterKeys { it != "_statusCode" }
            rsp.writer.write(GSON.toJson(output))
        } catch (e: LicenseException) {
            rsp.status = 402
            rsp.writer.write(GSON.toJson(mapOf("success" to false, "licenseRequired" to true, "error" to e.message)))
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

    private fun errorMap(statusCode: Int, message: String) =
        mapOf("success" to false, "error" to message, "_statusCode" to statusCode)

    internal fun percentile(sorted: List<Int>, p: Int): Int {
        if (sorted.isEmpty()) return 0
        val k = (p / 100.0 * (sorted.size - 1)).toInt().coerceIn(0, sorted.size - 1)
        return sorted[k]
    }

    // ── ALM sync ──────────────────────────────────────────────────────────────

    // Replaces ${VAR} and $VAR placeholders with values from vars; unknown names are left as they are.
    private fun doTestAlmSync_interpolateLocal(vars: Map<String, String>, template: String): String =
        Regex("\\$\\{([A-Z_][A-Z0-9_]*)\\}|\\\$([A-Z_][A-Z0-9_]*)").replace(template) { m ->
            val key = m.groupValues[1].ifEmpty { m.groupValues[2] }
            vars[key] ?: m.value
        }

    // Picks the mapping for domain and project, else the first one for the domain, else the first mapping.
    private fun doTestAlmSync_ruleFor(
        mappings: List<AlmSyncer.MappingRule>,
        domain: String,
        project: String
    ): AlmSyncer.MappingRule =
        mappings.firstOrNull { it.domain.equals(domain, true) && it.project.equals(project, true) }
            ?: mappings.firstOrNull { it.domain.equals(domain, true) }
            ?: mappings.first()

}
