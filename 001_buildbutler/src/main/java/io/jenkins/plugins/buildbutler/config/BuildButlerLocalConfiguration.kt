package io.jenkins.plugins.buildbutler.config

import hudson.util.FormValidation
import hudson.util.ListBoxModel
import hudson.util.Secret

import java.net.URI
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger

import jenkins.model.GlobalConfiguration
import jenkins.model.Jenkins

import net.sf.json.JSONObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.kohsuke.stapler.QueryParameter
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.verb.POST

/**
 * Build Butler Local configuration, with a fallback lookup for when the extension
 * cannot be found through the extension list.
 */
open class BuildButlerLocalConfiguration : GlobalConfiguration() {

    // Simple storage without @DataBoundSetter - just save explicitly
    var databaseUrl: Secret = Secret.fromString("")
        private set

    var connectionPoolSize: Int = 5
        private set

    var showSeedData: Boolean = true
        private set

    var s3EndpointUrl: String = ""
        private set

    var s3BucketName: String = ""
        private set

    var s3AccessKeyId: Secret = Secret.fromString("")
        private set

    var s3SecretAccessKey: Secret = Secret.fromString("")
        private set

    var s3Region: String = "us-east-1"
        private set

    var s3PathPrefix: String = ""
        private set

    var s3UsePathStyle: Boolean = false
        private set

    var enabled: Boolean = true
        private set

    var jobPatterns: String = "*"
        private set

    var excludeJobPatterns: String = ""
        private set

    var collectBuildLogs: Boolean = true
        private set

    var logTailLines: Int = 5000
        private set

    // ===== Slack Notifications =====
    var slackEnabled: Boolean = false
        private set
    var slackWebhookUrl: Secret = Secret.fromString("")
        private set
    var slackWebhookBuildFailure: Secret = Secret.fromString("")
        private set
    var slackWebhookAgentOffline: Secret = Secret.fromString("")
        private set
    var slackWebhookBuildUnstable: Secret = Secret.fromString("")
        private set
    var slackWebhookQueueHigh: Secret = Secret.fromString("")
        private set
    /** Comma-separated list of enabled event types */
    var slackEnabledEvents: String = ""
        private set
    var slackEventBuildFailure: Boolean = false
        private set
    var slackEventAgentOffline: Boolean = false
        private set
    var slackEventBuildUnstable: Boolean = false
        private set
    var slackEventQueueHigh: Boolean = false
        private set
    var slackConsoleLogLines: Int = 10
        private set

    // ===== Email Notifications =====
    var emailEnabled: Boolean = false
        private set
    var smtpHost: String = ""
        private set
    var smtpPort: Int = 587
        private set
    var smtpTls: Boolean = true
        private set
    var smtpUsername: String = ""
        private set
    var smtpPassword: Secret = Secret.fromString("")
        private set
    var emailFromAddress: String = "Build Butler <builds@localhost>"
        private set

    // ===== Queue Alerting =====
    /** JSON-serialized queue alert rules */
    var queueAlertRulesJson: String = DEFAULT_QUEUE_ALERT_RULES
        private set
    var queueAlertCooldownMinutes: Int = 5
        private set

    // ===== Flaky Test Detection =====
    var flakyTestDetectionEnabled: Boolean = true
        private set
    var flakyTransitionCount: Int = 5
        private set
    var flakyWindowSize: Int = 30
        private set
    var flakyReliabilityThreshold: Int = 80
        private set
    var flakyRemoveFromCalculations: Boolean = false
        private set

    // ===== JIRA Integration =====
    var jiraEnabled: Boolean = false
        private set
    var jiraBaseUrl: String = ""
        private set
    var jiraEmail: String = ""
        private set
    var jiraApiToken: Secret = Secret.fromString("")
        private set

    // AI Settings
    var aiProviderEnabled: Boolean = false
        private set
    var aiProvider: String = ""
        private set
    var aiModel: String = ""
        private set
    var aiApiKey: Secret = Secret.fromString("")
        private set

    // Anonymous Analytics
    var analyticsEnabled: Boolean = true
        private set
    var analyticsId: String = ""
        private set

    init {
        load()
        // Generate analytics ID on first run if not set
        if (analyticsId.isBlank()) {
            analyticsId = UUID.randomUUID().toString()
            save()
        }
    }

    // Helper methods to get actual values
    fun getDatabaseUrlValue(): String = Secret.toString(databaseUrl)
    fun getS3AccessKeyIdValue(): String = Secret.toString(s3AccessKeyId)
    fun getS3SecretAccessKeyValue(): String = Secret.toString(s3SecretAccessKey)
    fun getSlackWebhookUrlValue(): String = Secret.toString(slackWebhookUrl)
    fun getSlackWebhookBuildFailureValue(): String = Secret.toString(slackWebhookBuildFailure)
    fun getSlackWebhookAgentOfflineValue(): String = Secret.toString(slackWebhookAgentOffline)
    fun getSlackWebhookBuildUnstableValue(): String = Secret.toString(slackWebhookBuildUnstable)
    fun getSlackWebhookQueueHighValue(): String = Secret.toString(slackWebhookQueueHigh)
    fun getSmtpPasswordValue(): String = Secret.toString(smtpPassword)
    fun getJiraApiTokenValue(): String = Secret.toString(jiraApiToken)
    fun getAiApiKeyValue(): String = Secret.toString(aiApiKey)

    override fun getId(): String {
        return "io.jenkins.plugins.buildbutler.BuildButlerConfigExtension"
    }

    override fun configure(req: StaplerRequest?, json: JSONObject?): Boolean {
        json?.let {
            val rawDbUrl = it.optString("databaseUrl", "")
            if (rawDbUrl.isNotBlank()) {
                databaseUrl = Secret.fromString(rawDbUrl)
            }

            connectionPoolSize = it.optInt("connectionPoolSize", connectionPoolSize)
                .coerceIn(1, 50)

            showSeedData = it.optBoolean("showSeedData", showSeedData)

            s3EndpointUrl = it.optString("s3EndpointUrl", s3EndpointUrl)
            s3BucketName = it.optString("s3BucketName", s3BucketName)

            val rawS3AccessKey = it.optString("s3AccessKeyId", "")
            if (rawS3AccessKey.isNotBlank()) {
                s3AccessKeyId = Secret.fromString(rawS3AccessKey)
            }

            val rawS3SecretKey = it.optString("s3SecretAccessKey", "")
            if (rawS3SecretKey.isNotBlank()) {
                s3SecretAccessKey = Secret.fromString(rawS3SecretKey)
            }

            s3Region = it.optString("s3Region", s3Region)
            s3PathPrefix = it.optString("s3PathPrefix", s3PathPrefix)
            s3UsePathStyle = it.optBoolean("s3UsePathStyle", s3UsePathStyle)

            enabled = it.optBoolean("enabled", enabled)
            jobPatterns = it.optString("jobPatterns", jobPatterns)
            excludeJobPatterns = it.optString("excludeJobPatterns", excludeJobPatterns)
            collectBuildLogs = it.optBoolean("collectBuildLogs", collectBuildLogs)
            logTailLines = it.optInt("logTailLines", logTailLines).coerceIn(100, 50000)

            // Slack config
            slackEnabled = it.optBoolean("slackEnabled", slackEnabled)
            val rawSlackUrl = it.optString("slackWebhookUrl", "")
            if (rawSlackUrl.isNotBlank()) slackWebhookUrl = Secret.fromString(rawSlackUrl)
            val rawSlackBuildFailure = it.optString("slackWebhookBuildFailure", "")
            if (rawSlackBuildFailure.isNotBlank()) slackWebhookBuildFailure = Secret.fromString(rawSlackBuildFailure)
            val rawSlackAgentOffline = it.optString("slackWebhookAgentOffline", "")
            if (rawSlackAgentOffline.isNotBlank()) slackWebhookAgentOffline = Secret.fromString(rawSlackAgentOffline)
            val rawSlackBuildUnstable = it.optString("slackWebhookBuildUnstable", "")
            if (rawSlackBuildUnstable.isNotBlank()) slackWebhookBuildUnstable = Secret.fromString(rawSlackBuildUnstable)
            val rawSlackQueueHigh = it.optString("slackWebhookQueueHigh", "")
            if (rawSlackQueueHigh.isNotBlank()) slackWebhookQueueHigh = Secret.fromString(rawSlackQueueHigh)
            slackEventBuildFailure = it.optBoolean("slackEventBuildFailure", slackEventBuildFailure)
            slackEventAgentOffline = it.optBoolean("slackEventAgentOffline", slackEventAgentOffline)
            slackEventBuildUnstable = it.optBoolean("slackEventBuildUnstable", slackEventBuildUnstable)
            slackEventQueueHigh = it.optBoolean("slackEventQueueHigh", slackEventQueueHigh)
            // Rebuild comma-separated list from checkboxes
            val ss: Array<String?> = arrayOf(
                if (slackEventBuildFailure) "build_failure" else null,
                if (slackEventAgentOffline) "agent_offline" else null,
                if (slackEventBuildUnstable) "build_unstable" else null,
                if (slackEventQueueHigh) "queue_high" else null
            )
            slackEnabledEvents = ss.filterNotNull().joinToString(",")
            slackConsoleLogLines = it.optInt("slackConsoleLogLines", slackConsoleLogLines).coerceIn(0, 200)

            // Email config
            emailEnabled = it.optBoolean("emailEnabled", emailEnabled)
            smtpHost = it.optString("smtpHost", smtpHost)
            smtpPort = it.optInt("smtpPort", smtpPort).coerceIn(1, 65535)
            smtpTls = it.optBoolean("smtpTls", smtpTls)
            smtpUsername = it.optString("smtpUsername", smtpUsername)
            val rawSmtpPassword = it.optString("smtpPassword", "")
            if (rawSmtpPassword.isNotBlank()) smtpPassword = Secret.fromString(rawSmtpPassword)
            emailFromAddress = it.optString("emailFromAddress", emailFromAddress)

            // Queue alerting config
            queueAlertRulesJson = it.optString("queueAlertRulesJson", queueAlertRulesJson)
            queueAlertCooldownMinutes = it.optInt("queueAlertCooldownMinutes", queueAlertCooldownMinutes).coerceIn(1, 1440)

            // Flaky test detection config
            flakyTestDetectionEnabled = it.optBoolean("flakyTestDetectionEnabled", flakyTestDetectionEnabled)
            flakyTransitionCount = it.optInt("flakyTransitionCount", flakyTransitionCount).coerceIn(2, 100)
            flakyWindowSize = it.optInt("flakyWindowSize", flakyWindowSize).coerceIn(5, 365)
            flakyReliabilityThreshold = it.optInt("flakyReliabilityThreshold", flakyReliabilityThreshold).coerceIn(1, 100)
            flakyRemoveFromCalculations = it.optBoolean("flakyRemoveFromCalculations", flakyRemoveFromCalculations)

            // JIRA config
            jiraEnabled = it.optBoolean("jiraEnabled", jiraEnabled)
            jiraBaseUrl = it.optString("jiraBaseUrl", jiraBaseUrl)
            jiraEmail = it.optString("jiraEmail", jiraEmail)
            val rawJiraToken = it.optString("jiraApiToken", "")
            if (rawJiraToken.isNotBlank()) jiraApiToken = Secret.fromString(rawJiraToken)

            // AI config
            aiProviderEnabled = it.optBoolean("aiProviderEnabled", aiProviderEnabled)
            aiProvider = it.optString("aiProvider", aiProvider)
            aiModel = it.optString("aiModel", aiModel)
            val rawAiKey = it.optString("aiApiKey", "")
            if (rawAiKey.isNotBlank()) aiApiKey = Secret.fromString(rawAiKey)

            // Analytics config
            analyticsEnabled = it.optBoolean("analyticsEnabled", analyticsEnabled)
        }
        save()
        return true
    }

    fun updateAiSettings(provider: String, model: String, apiKey: String?) {
        aiProvider = provider
        aiModel = model
        if (apiKey != null && apiKey.isNotBlank()) {
            aiApiKey = Secret.fromString(apiKey)
        }
        save()
    }

    fun resetAiSettings() {
        aiProvider = ""
        aiModel = ""
        aiApiKey = Secret.fromString("")
        save()
    }

    fun doFillAiProviderItems(): ListBoxModel {
        val items = ListBoxModel()
        items.add("-- Select Provider --", "")
        items.add("OpenAI", "openai")
        items.add("Anthropic", "anthropic")
        items.add("Google Gemini", "google")
        return items
    }

    fun doFillAiModelItems(@QueryParameter("aiProvider") aiProvider: String?): ListBoxModel {
        val items = ListBoxModel()
        val models = if (aiProvider != null) AI_MODELS[aiProvider] ?: emptyList() else emptyList()
        if (models.isEmpty()) {
            items.add("-- Select a provider first --", "")
        } else {
            models.forEach { (id, label) ->
                items.add(label, id)
            }
        }
        return items
    }

    // Form validation methods
    fun doCheckDatabaseUrl(@QueryParameter value: String): FormValidation {
        if (value.isBlank()) {
            return FormValidation.warning("Database URL is required for the plugin to store data")
        }
        return try {
            val trimmed = value.trim()
            if (!trimmed.startsWith("postgresql://") && !trimmed.startsWith("jdbc:postgresql://")) {
                return FormValidation.error("URL must start with postgresql:// or jdbc:postgresql://")
            }
            FormValidation.ok()
        } catch (e: Exception) {
            FormValidation.error("Invalid URL format: ${e.message}")
        }
    }

    fun doCheckJobPatterns(@QueryParameter value: String): FormValidation {
        if (value.isBlank()) {
            return FormValidation.error("Job patterns cannot be empty. Use * for all jobs.")
        }
        return validatePattern(value)
    }

    fun doCheckExcludeJobPatterns(@QueryParameter value: String): FormValidation {
        if (value.isBlank()) {
            return FormValidation.ok()
        }
        return validatePattern(value)
    }

    private fun validatePattern(value: String): FormValidation {
        val hasGlobChars = value.contains('*') || value.contains('?')
        val regexIndicators = setOf('^', '$', '(', ')', '|', '+', '\\', '[', ']', '{', '}')
        val hasRegexChars = regexIndicators.any { value.contains(it) }

        if (hasGlobChars && !hasRegexChars) {
            return FormValidation.ok()
        }

        return try {
            // Compiling the pattern is the check
            value.toRegex()
            FormValidation.ok()
        } catch (e: Exception) {
            FormValidation.error("Invalid pattern: ${e.message}")
        }
    }

    private fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024) return "%.1f KB".format(kb)
        val mb = kb / 1024.0
        if (mb < 1024) return "%.1f MB".format(mb)
        val gb = mb / 1024.0
        return "%.1f GB".format(gb)
    }

    // Test database connection button
    @POST
    fun doTestDatabaseConnection(
        @QueryParameter("databaseUrl") databaseUrl: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val resolvedUrl = Secret.toString(Secret.fromString(databaseUrl)).ifBlank {
            getDatabaseUrlValue()
        }

        if (resolvedUrl.isBlank()) {
            return FormValidation.error("Please provide a database URL")
        }

        return try {
            // Ensure PostgreSQL driver is loaded in this classloader
            Class.forName("org.postgresql.Driver", true, this.javaClass.classLoader)

            val parsed = io.jenkins.plugins.buildbutler.db.DatabaseManager.parseConnectionUrl(resolvedUrl)
            val props = java.util.Properties().apply {
                parsed.username?.let { put("user", it) }
                parsed.password?.let { put("password", it) }
            }

            java.sql.DriverManager.getConnection(parsed.jdbcUrl, props).use { conn ->
                val meta = conn.metaData
                val version = meta.databaseProductVersion
                val rs = conn.createStatement().executeQuery(
                    "SELECT count(*) FROM information_schema.tables WHERE table_schema = 'public'"
                )
                val tableCount = if (rs.next()) rs.getInt(1) else 0
                rs.close()
                val dbName = conn.catalog ?: "unknown"
                val jdbcUrl = conn.metaData.url ?: ""
                val uri = URI(jdbcUrl.removePrefix("jdbc:"))
                val host = uri.host ?: "unknown"
                val port = if (uri.port > 0) uri.port else 5432
                FormValidation.ok("Connection OK. $host:$port/$dbName")
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "Database connection test failed", e)
            FormValidation.error("Connection failed: ${e.message}")
        }
    }

    // Initialize schema
    @POST
    fun doInitializeSchema(
        @QueryParameter("databaseUrl") databaseUrl: String,
        @QueryParameter("connectionPoolSize") connectionPoolSize: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val resolvedUrl = Secret.toString(Secret.fromString(databaseUrl)).ifBlank {
            getDatabaseUrlValue()
        }

        if (resolvedUrl.isBlank()) {
            return FormValidation.error("Please provide a database URL first")
        }

        val poolSize = connectionPoolSize.toIntOrNull()?.coerceIn(1, 50) ?: 5

        return try {
            io.jenkins.plugins.buildbutler.db.DatabaseManager.initialize(resolvedUrl, poolSize)
            io.jenkins.plugins.buildbutler.db.DatabaseManager.initSchema()

            // Verify tables exist
            Class.forName("org.postgresql.Driver", true, this.javaClass.classLoader)
            val parsed = io.jenkins.plugins.buildbutler.db.DatabaseManager.parseConnectionUrl(resolvedUrl)
            val props = java.util.Properties().apply {
                parsed.username?.let { put("user", it) }
                parsed.password?.let { put("password", it) }
            }
            val tableCount = java.sql.DriverManager.getConnection(parsed.jdbcUrl, props).use { conn ->
                val rs = conn.createStatement().executeQuery(
                    "SELECT count(*) FROM information_schema.tables WHERE table_schema = 'public'"
                )
                val count = if (rs.next()) rs.getInt(1) else 0
                rs.close()
                count
            }

            FormValidation.ok("Schema initialized! $tableCount tables created.")
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "Schema initialization failed", e)
            FormValidation.error("Schema initialization failed: ${e.message}")
        }
    }

    // Seed sample data
    @POST
    fun doSeedSampleData(
        @QueryParameter("databaseUrl") databaseUrl: String,
        @QueryParameter("connectionPoolSize") connectionPoolSize: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val resolvedUrl = Secret.toString(Secret.fromString(databaseUrl)).ifBlank {
            getDatabaseUrlValue()
        }

        if (resolvedUrl.isBlank()) {
            return FormValidation.error("Please provide a database URL first")
        }

        val poolSize = connectionPoolSize.toIntOrNull()?.coerceIn(1, 50) ?: 5

        return try {
            // Ensure the database is initialized
            if (!io.jenkins.plugins.buildbutler.db.DatabaseManager.isInitialized()) {
                io.jenkins.plugins.buildbutler.db.DatabaseManager.initialize(resolvedUrl, poolSize)
            }

            val result = io.jenkins.plugins.buildbutler.db.SeedDataGenerator.seed()
            FormValidation.ok(result)
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "Seeding sample data failed", e)
            FormValidation.error("Seeding failed: ${e.message}")
        }
    }

    // Drop seed data only
    @POST
    fun doDropSeedData(
        @QueryParameter("databaseUrl") databaseUrl: String,
        @QueryParameter("connectionPoolSize") connectionPoolSize: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val resolvedUrl = Secret.toString(Secret.fromString(databaseUrl)).ifBlank {
            getDatabaseUrlValue()
        }

        if (resolvedUrl.isBlank()) {
            return FormValidation.error("Please provide a database URL first")
        }

        val poolSize = connectionPoolSize.toIntOrNull()?.coerceIn(1, 50) ?: 5

        return try {
            if (!io.jenkins.plugins.buildbutler.db.DatabaseManager.isInitialized()) {
                io.jenkins.plugins.buildbutler.db.DatabaseManager.initialize(resolvedUrl, poolSize)
            }

            val result = io.jenkins.plugins.buildbutler.db.SeedDataGenerator.dropSeedData()
            FormValidation.ok(result)
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "Dropping seed data failed", e)
            FormValidation.error("Drop seed data failed: ${e.message}")
        }
    }

    // Drop all data from all tables
    @POST
    fun doDropAllData(
        @QueryParameter("databaseUrl") databaseUrl: String,
        @QueryParameter("connectionPoolSize") connectionPoolSize: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val resolvedUrl = Secret.toString(Secret.fromString(databaseUrl)).ifBlank {
            getDatabaseUrlValue()
        }

        if (resolvedUrl.isBlank()) {
            return FormValidation.error("Please provide a database URL first")
        }

        val poolSize = connectionPoolSize.toIntOrNull()?.coerceIn(1, 50) ?: 5

        return try {
            if (!io.jenkins.plugins.buildbutler.db.DatabaseManager.isInitialized()) {
                io.jenkins.plugins.buildbutler.db.DatabaseManager.initialize(resolvedUrl, poolSize)
            }

            val result = io.jenkins.plugins.buildbutler.db.SeedDataGenerator.dropAllData()
            FormValidation.ok(result)
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "Dropping all data failed", e)
            FormValidation.error("Drop all data failed: ${e.message}")
        }
    }

    // Test S3 connection button
    @POST
    fun doTestS3Connection(
        @QueryParameter("s3EndpointUrl") s3EndpointUrl: String,
        @QueryParameter("s3BucketName") s3BucketName: String,
        @QueryParameter("s3AccessKeyId") s3AccessKeyId: String,
        @QueryParameter("s3SecretAccessKey") s3SecretAccessKey: String,
        @QueryParameter("s3Region") s3Region: String,
        @QueryParameter("s3PathPrefix") s3PathPrefix: String,
        @QueryParameter("s3UsePathStyle") s3UsePathStyle: Boolean
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val resolvedEndpoint = s3EndpointUrl.ifBlank { this.s3EndpointUrl }
        val resolvedBucket = s3BucketName.ifBlank { this.s3BucketName }
        val resolvedAccessKey = Secret.toString(Secret.fromString(s3AccessKeyId)).ifBlank { getS3AccessKeyIdValue() }
        val resolvedSecretKey = Secret.toString(Secret.fromString(s3SecretAccessKey)).ifBlank { getS3SecretAccessKeyValue() }
        val resolvedRegion = s3Region.ifBlank { this.s3Region }
        val resolvedPrefix = s3PathPrefix.ifBlank { this.s3PathPrefix }

        if (resolvedBucket.isBlank()) {
            return FormValidation.error("S3 bucket name is required")
        }
        if (resolvedAccessKey.isBlank() || resolvedSecretKey.isBlank()) {
            return FormValidation.error("S3 access key and secret key are required")
        }

        return try {
            val client = io.jenkins.plugins.buildbutler.storage.S3StorageClient(
                endpointUrl = resolvedEndpoint,
                bucketName = resolvedBucket,
                accessKeyId = resolvedAccessKey,
                secretAccessKey = resolvedSecretKey,
                region = resolvedRegion,
                pathPrefix = resolvedPrefix,
                usePathStyle = s3UsePathStyle
            )
            if (!client.testConnection()) {
                client.shutdown()
                return FormValidation.error("S3 connection failed. Check bucket name and credentials.")
            }
            // Run a write test
            val testKey = ".connection-test-${java.util.UUID.randomUUID()}"
            val testContent = "Build Butler connection test at ${java.time.Instant.now()}"
            val writeResult = client.putObject(testKey, testContent)
            if (!writeResult) {
                client.shutdown()
                return FormValidation.error("Bucket reachable but write failed. Check write permissions.")
            }

            client.shutdown()
            FormValidation.ok("S3 connection successful! Bucket '$resolvedBucket' is accessible and writable.")
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "S3 connection test failed", e)
            FormValidation.error("S3 connection failed: ${e.message}")
        }
    }

    // Reset S3 bucket — delete all objects
    @POST
    fun doResetBucket(
        @QueryParameter("s3EndpointUrl") s3EndpointUrl: String,
        @QueryParameter("s3BucketName") s3BucketName: String,
        @QueryParameter("s3AccessKeyId") s3AccessKeyId: String,
        @QueryParameter("s3SecretAccessKey") s3SecretAccessKey: String,
        @QueryParameter("s3Region") s3Region: String,
        @QueryParameter("s3PathPrefix") s3PathPrefix: String,
        @QueryParameter("s3UsePathStyle") s3UsePathStyle: Boolean
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val resolvedEndpoint = s3EndpointUrl.ifBlank { this.s3EndpointUrl }
        val resolvedBucket = s3BucketName.ifBlank { this.s3BucketName }
        val resolvedAccessKey = Secret.toString(Secret.fromString(s3AccessKeyId)).ifBlank { getS3AccessKeyIdValue() }
        val resolvedSecretKey = Secret.toString(Secret.fromString(s3SecretAccessKey)).ifBlank { getS3SecretAccessKeyValue() }
        val resolvedRegion = s3Region.ifBlank { this.s3Region }
        val resolvedPrefix = s3PathPrefix.ifBlank { this.s3PathPrefix }

        if (resolvedBucket.isBlank()) {
            return FormValidation.error("S3 bucket name is required")
        }

        return try {
            val client = io.jenkins.plugins.buildbutler.storage.S3StorageClient(
                endpointUrl = resolvedEndpoint,
                bucketName = resolvedBucket,
                accessKeyId = resolvedAccessKey,
                secretAccessKey = resolvedSecretKey,
                region = resolvedRegion,
                pathPrefix = resolvedPrefix,
                usePathStyle = s3UsePathStyle
            )
            val deleted = client.deleteAllObjects()
            client.shutdown()

            if (deleted >= 0) {
                FormValidation.ok("Deleted $deleted objects from bucket '$resolvedBucket'.")
            } else {
                FormValidation.error("Failed to delete objects. Check permissions.")
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "S3 bucket reset failed", e)
            FormValidation.error("Bucket reset failed: ${e.message}")
        }
    }

    // Test JIRA connection button
    @POST
    fun doTestJiraConnection(
        @QueryParameter("jiraBaseUrl") jiraBaseUrl: String,
        @QueryParameter("jiraEmail") jiraEmail: String,
        @QueryParameter("jiraApiToken") jiraApiToken: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val resolvedUrl = jiraBaseUrl.ifBlank { this.jiraBaseUrl }
        val resolvedEmail = jiraEmail.ifBlank { this.jiraEmail }
        val resolvedToken = Secret.toString(Secret.fromString(jiraApiToken)).ifBlank { getJiraApiTokenValue() }

        if (resolvedUrl.isBlank() || resolvedEmail.isBlank() || resolvedToken.isBlank()) {
            return FormValidation.error("JIRA URL, email, and API token are all required")
        }

        val client = okhttp3.OkHttpClient.Builder()
            .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        val credential = okhttp3.Credentials.basic(resolvedEmail, resolvedToken)
        val request = okhttp3.Request.Builder()
            .url(resolvedUrl.trimEnd('/') + "/rest/api/3/myself")
            .header("Authorization", credential)
            .header("Accept", "application/json")
            .get()
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                when {
                    response.isSuccessful -> {
                        FormValidation.ok("JIRA connection successful!")
                    }
                    response.code in 400..499 -> {
                        FormValidation.error("JIRA authentication failed (HTTP ${response.code}). Check email and API token.")
                    }
                    else -> {
                        FormValidation.warning("JIRA returned HTTP ${response.code}. Check the base URL.")
                    }
                }
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "JIRA connection test failed", e)
            FormValidation.error("JIRA connection failed: ${e.message}")
        } finally {
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        }
    }

    // Test Slack webhook button
    @POST
    fun doTestSlackWebhook(
        @QueryParameter("slackWebhookUrl") slackWebhookUrl: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val resolvedUrl = Secret.toString(Secret.fromString(slackWebhookUrl)).ifBlank {
            getSlackWebhookUrlValue()
        }

        if (resolvedUrl.isBlank()) {
            return FormValidation.error("Please provide a Slack webhook URL")
        }

        if (!resolvedUrl.startsWith("https://hooks.slack.com/")) {
            return FormValidation.warning("URL does not appear to be a standard Slack webhook URL")
        }

        val notifier = io.jenkins.plugins.buildbutler.notifications.SlackNotifier()
        return try {
            val success = notifier.sendTestMessage(resolvedUrl)
            if (success) {
                FormValidation.ok("Slack webhook test successful! Check your Slack channel for a sample alert.")
            } else {
                FormValidation.error("Slack webhook returned an error. Check the webhook URL.")
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "Slack webhook test failed", e)
            FormValidation.error("Slack connection failed: ${e.message}")
        } finally {
            notifier.shutdown()
        }
    }

    // Test SMTP email button
    @POST
    fun doTestSmtpEmail(
        @QueryParameter("smtpHost") smtpHost: String,
        @QueryParameter("smtpPort") smtpPort: String,
        @QueryParameter("smtpTls") smtpTls: Boolean,
        @QueryParameter("smtpUsername") smtpUsername: String,
        @QueryParameter("smtpPassword") smtpPassword: String,
        @QueryParameter("emailFromAddress") emailFromAddress: String,
        @QueryParameter("emailTestDestination") emailTestDestination: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val resolvedHost = smtpHost.ifBlank { this.smtpHost }
        val resolvedPort = smtpPort.toIntOrNull() ?: this.smtpPort
        val resolvedUsername = smtpUsername.ifBlank { this.smtpUsername }
        val resolvedPassword = Secret.toString(Secret.fromString(smtpPassword)).ifBlank { getSmtpPasswordValue() }
        val resolvedFrom = emailFromAddress.ifBlank { this.emailFromAddress }

        if (resolvedHost.isBlank()) {
            return FormValidation.error("Please configure an SMTP host first")
        }

        if (emailTestDestination.isBlank()) {
            return FormValidation.error("Please enter a test destination email address")
        }

        val recipientAddress = emailTestDestination.trim()

        // Build the test email from the test template
        val template = io.jenkins.plugins.buildbutler.notifications.TestEmailTemplate
        val notifier = io.jenkins.plugins.buildbutler.notifications.EmailNotifier()
        return try {
            val success = notifier.sendEmail(
                smtpHost = resolvedHost,
                smtpPort = resolvedPort,
                smtpTls = smtpTls,
                smtpUsername = resolvedUsername,
                smtpPassword = resolvedPassword,
                fromAddress = resolvedFrom,
                recipients = listOf(recipientAddress),
                subject = template.generateSubject(),
                htmlBody = template.generateHtml()
            )
            if (success) {
                FormValidation.ok("Test email sent to $recipientAddress!")
            } else {
                FormValidation.error("Failed to send test email. Check SMTP settings and Jenkins logs.")
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "SMTP test email failed", e)
            FormValidation.error("SMTP test failed: ${e.message}")
        }
    }

    // Data overview statistics
    @POST
    fun doDataOverview(
        @QueryParameter("databaseUrl") databaseUrl: String,
        @QueryParameter("connectionPoolSize") connectionPoolSize: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val resolvedUrl = Secret.toString(Secret.fromString(databaseUrl)).ifBlank {
            getDatabaseUrlValue()
        }

        if (resolvedUrl.isBlank()) {
            return FormValidation.error("Please configure a database URL first")
        }

        val poolSize = connectionPoolSize.toIntOrNull()?.coerceIn(1, 50) ?: 5

        return try {
            if (!io.jenkins.plugins.buildbutler.db.DatabaseManager.isInitialized()) {
                io.jenkins.plugins.buildbutler.db.DatabaseManager.initialize(resolvedUrl, poolSize)
            }

            val stats = io.jenkins.plugins.buildbutler.db.DatabaseManager.transaction(
                BuildButlerLocalConfigurationDoDataOverviewStatsClosure
            )

            // Also get S3 storage stats if configured
            val sb = StringBuilder()
            if (s3BucketName.isNotBlank() && getS3AccessKeyIdValue().isNotBlank() && getS3SecretAccessKeyValue().isNotBlank()) {
                try {
                    val client = io.jenkins.plugins.buildbutler.storage.S3StorageClient(
                        endpointUrl = s3EndpointUrl,
                        bucketName = s3BucketName,
                        accessKeyId = getS3AccessKeyIdValue(),
                        secretAccessKey = getS3SecretAccessKeyValue(),
                        region = s3Region,
                        pathPrefix = s3PathPrefix,
                        usePathStyle = s3UsePathStyle
                    )
                    val (objCount, totalSize) = client.getBucketStats()
                    client.shutdown()
                    sb.append(" | S3: ${"%,d".format(objCount)} objects (${formatBytes(totalSize)})")
                } catch (e: Exception) {
                    LOGGER.log(Level.FINE, "S3 stats unavailable", e)
                }
            }

            FormValidation.ok(
                stats.joinToString(" | ", transform = BuildButlerLocalConfigurationDoDataOverviewSummaryClosure) + sb.toString()
            )
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "Data overview failed", e)
            FormValidation.error("Failed to load data overview: ${e.message}")
        }
    }

    // Test AI connection button
    @POST
    fun doTestAiConnection(
        @QueryParameter("aiProvider") aiProvider: String,
        @QueryParameter("aiModel") aiModel: String,
        @QueryParameter("aiApiKey") aiApiKey: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val resolvedProvider = aiProvider.ifBlank { this.aiProvider }
        val resolvedModel = aiModel.ifBlank { this.aiModel }
        val resolvedKey = Secret.toString(Secret.fromString(aiApiKey)).ifBlank { getAiApiKeyValue() }

        if (resolvedProvider.isBlank()) return FormValidation.error("Please select an AI provider")
        if (resolvedModel.isBlank()) return FormValidation.error("Please select a model")
        if (resolvedKey.isBlank()) return FormValidation.error("Please provide an API key")

        val client = okhttp3.OkHttpClient.Builder()
            .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        return try {
            when (resolvedProvider.lowercase()) {
                "openai" -> testOpenAi(client, resolvedModel, resolvedKey)
                "anthropic" -> testAnthropic(client, resolvedModel, resolvedKey)
                "google", "gemini" -> testGoogle(client, resolvedModel, resolvedKey)
                else -> FormValidation.error("Unsupported provider: $resolvedProvider")
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "AI connection test failed", e)
            FormValidation.error("Connection failed: ${e.message}")
        } finally {
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        }
    }

    private fun testOpenAi(client: okhttp3.OkHttpClient, model: String, apiKey: String): FormValidation {
        val body = """{"model":"$model","messages":[{"role":"user","content":"Say OK"}],"max_tokens":5}"""
        val request = okhttp3.Request.Builder()
            .url("https://api.openai.com/v1/chat/completions")
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        return client.newCall(request).execute().use { response ->
            when {
                response.isSuccessful -> FormValidation.ok("OpenAI connection successful! Model: $model")
                response.code in 401..403 -> FormValidation.error("Authentication failed (HTTP ${response.code}). Check your API key.")
                else -> FormValidation.error("OpenAI returned HTTP ${response.code}: ${response.body?.string()?.take(200) ?: ""}")
            }
        }
    }

    private fun testAnthropic(client: okhttp3.OkHttpClient, model: String, apiKey: String): FormValidation {
        val body = """{"model":"$model","max_tokens":5,"messages":[{"role":"user","content":"Say OK"}]}"""
        val request = okhttp3.Request.Builder()
            .url("https://api.anthropic.com/v1/messages")
            .header("x-api-key", apiKey)
            .header("anthropic-version", "2023-06-01")
            .header("Content-Type", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        return client.newCall(request).execute().use { response ->
            when {
                response.isSuccessful -> FormValidation.ok("Anthropic connection successful! Model: $model")
                response.code in 401..403 -> FormValidation.error("Authentication failed (HTTP ${response.code}). Check your API key.")
                else -> FormValidation.error("Anthropic returned HTTP ${response.code}: ${response.body?.string()?.take(200) ?: ""}")
            }
        }
    }

    private fun testGoogle(client: okhttp3.OkHttpClient, model: String, apiKey: String): FormValidation {
        val body = """{"contents":[{"parts":[{"text":"Say OK"}]}],"generationConfig":{"maxOutputTokens":5}}"""
        val url = "https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent?key=$apiKey"
        val request = okhttp3.Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        return client.newCall(request).execute().use { response ->
            when {
                response.isSuccessful -> FormValidation.ok("Google AI connection successful! Model: $model")
                response.code in 401..403 -> FormValidation.error("Authentication failed (HTTP ${response.code}). Check your API key.")
                else -> FormValidation.error("Google AI returned HTTP ${response.code}: ${response.body?.string()?.take(200) ?: ""}")
            }
        }
    }

    companion object {
        private val LOGGER = Logger.getLogger(BuildButlerLocalConfiguration::class.java.name)

        /** Available AI models per provider */
        private val AI_MODELS: Map<String, List<Pair<String, String>>> = mapOf(
            "openai" to listOf(
                "gpt-4.1" to "GPT-4.1",
                "gpt-4.1-mini" to "GPT-4.1 Mini",
                "gpt-4.1-nano" to "GPT-4.1 Nano",
                "gpt-4o" to "GPT-4o",
                "gpt-4o-mini" to "GPT-4o Mini",
                "o3" to "o3",
                "o3-mini" to "o3 Mini",
            ),
            "anthropic" to listOf(
                "claude-opus-4-6" to "Claude Opus 4.6",
                "claude-sonnet-4-6" to "Claude Sonnet 4.6",
                "claude-haiku-4-5-20251001" to "Claude Haiku 4.5",
            ),
            "google" to listOf(
                "gemini-2.5-flash" to "Gemini 2.5 Flash",
                "gemini-2.5-pro" to "Gemini 2.5 Pro",
                "gemini-3-flash-preview" to "Gemini 3 Flash (Preview)",
            ),
        )

        @Volatile
        private var cachedInstance: BuildButlerLocalConfiguration? = null

        val DEFAULT_QUEUE_ALERT_RULES = """[
  {
    "id": "high-queue",
    "mode": "total",
    "threshold": 10,
    "durationSeconds": 300,
    "checkIntervalSeconds": 60,
    "labels": ["windows", "docker"],
    "enabled": true
  },
  {
    "id": "stuck-label",
    "mode": "label",
    "threshold": 5,
    "durationSeconds": 600,
    "checkIntervalSeconds": 120,
    "labels": ["linux", "docker"],
    "enabled": true
  }
]"""

        @JvmStatic
        fun get(): BuildButlerLocalConfiguration {
            // Try main extension system first (works if running in main class loader)
            GlobalConfiguration.all().get(BuildButlerLocalConfiguration::class.java)?.let { config ->
                return config
            }

            // Try loading the registered class by name - might work if extension is loaded
            try {
                @Suppress("UNCHECKED_CAST")
                val realClass = Class.forName("io.jenkins.plugins.buildbutler.BuildButlerConfigExtension")
                        as Class<BuildButlerLocalConfiguration>
                GlobalConfiguration.all().get(realClass)?.let { config ->
                    return config
                }
            } catch (e: ClassNotFoundException) {
                // Class not loaded - expected
            }

            // Fallback: use cached instance that works across different class loaders
            cachedInstance?.let { return it }

            synchronized(this) {
                cachedInstance?.let { return it }

                val config = BuildButlerLocalConfiguration()
                config.load()
                cachedInstance = config

                LOGGER.info("Build Butler Local: loaded config from disk (fallback mode)")
                return config
            }
        }
    }
}
