/*
 * Holds the plugin's global settings as a Jenkins GlobalConfiguration: database, S3 storage,
 * collection filters, Slack and SMTP notifications, queue alerts, flaky-test tuning, JIRA, Azure
 * DevOps, TestRail, ALM, AI provider, analytics and license state. Values are read from disk in
 * the constructor, replaced field by field in configure() from the submitted form JSON, and
 * written back with save(). The @POST doXxx methods serve the form's test and maintenance buttons;
 * each requires ADMINISTER and first takes values typed into the form, falling back to the saved
 * ones. The doFill and doCheck methods feed drop-downs and field checks, and the companion get()
 * finds the live instance or loads a standalone copy.
 */
package io.jenkins.plugins.buildbutler.config

import com.google.gson.Gson

import hudson.util.FormValidation
import hudson.util.ListBoxModel
import hudson.util.Secret

import io.jenkins.plugins.buildbutler.alm.AlmSyncer
import io.jenkins.plugins.buildbutler.collectors.TestCaseData
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.SeedDataGenerator
import io.jenkins.plugins.buildbutler.license.LicenseManager
import io.jenkins.plugins.buildbutler.notifications.EmailNotifier
import io.jenkins.plugins.buildbutler.notifications.SlackNotifier
import io.jenkins.plugins.buildbutler.notifications.TestEmailTemplate
import io.jenkins.plugins.buildbutler.storage.S3StorageClient

import java.net.URI
import java.sql.DriverManager
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Properties
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

import jenkins.model.GlobalConfiguration
import jenkins.model.Jenkins

import net.sf.json.JSONObject

import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.kohsuke.stapler.QueryParameter
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.verb.POST

/**
 * Build Butler Local configuration, with a fallback lookup for when the extension
 * cannot be found through the extension list.
 */
open class BuildButlerLocalConfiguration : GlobalConfiguration() {

    // Database
    var databaseUrl: Secret = Secret.fromString("")
        /**
         * Like every field here with a private setter, this is changed only by configure() or the
         * update methods. A blank form value leaves the stored Secret as it is, so the form cannot
         * clear it.
         */
        private set
    /**
     * Returns the decrypted plaintext. The doXxx buttons use it as their fallback whenever the
     * form sends a blank database URL.
     */
    fun getDatabaseUrlValue(): String = Secret.toString(databaseUrl)
    /**
     * configure() clamps this to 1..50. The button handlers parse their own pool size and use 5
     * when the text is not an integer.
     */
    var connectionPoolSize: Int = 5
        private set
    /**
     * Defaults to true. Only configure() changes it.
     */
    var showSeedData: Boolean = true
        private set

    // S3 Storage
    var s3EndpointUrl: String = ""
        /**
         * An empty endpoint is passed straight to S3StorageClient.
         */
        private set
    /**
     * A blank bucket name makes the S3 test and reset buttons fail before any client is built, and
     * stops doDataOverview from adding S3 stats.
     */
    var s3BucketName: String = ""
        private set
    /**
     * Stored encrypted. Together with the secret key, it must be non-blank for the S3 stats in
     * doDataOverview to be fetched.
     */
    var s3AccessKeyId: Secret = Secret.fromString("")
        private set
    /**
     * Plaintext of the access key. It is the fallback when the S3 buttons receive a blank key.
     */
    fun getS3AccessKeyIdValue(): String = Secret.toString(s3AccessKeyId)
    /**
     * Stored encrypted. A blank form value keeps the previous secret.
     */
    var s3SecretAccessKey: Secret = Secret.fromString("")
        private set
    fun getS3SecretAccessKeyValue(): String = Secret.toString(s3SecretAccessKey)
    /**
     * The default region is used when the form leaves region blank during a test.
     */
    var s3Region: String = "us-east-1"
        private set
    /**
     * Passed to S3StorageClient unchanged. A blank form value during tests falls back to this.
     */
    var s3PathPrefix: String = ""
        private set
    /**
     * Unlike the string S3 settings, the test buttons take this flag directly from the form, with
     * no fallback to the saved value.
     */
    var s3UsePathStyle: Boolean = false
        private set

    // Collection
    var enabled: Boolean = true
        /**
         * Master switch for collection, read by code outside this class.
         */
        private set
    /**
     * configure() strips every space before storing, so "eu cluster" is saved as "eucluster".
     */
    var jenkinsLabel: String = ""
        private set
    /**
     * "*" by default. doCheckJobPatterns rejects blank input, but configure() stores whatever the
     * form sends.
     */
    var jobPatterns: String = "*"
        private set
    /**
     * Blank means nothing is excluded. doCheckExcludeJobPatterns accepts blank.
     */
    var excludeJobPatterns: String = ""
        private set
    /**
     * Defaults to true.
     */
    var collectBuildLogs: Boolean = true
        private set
    /**
     * configure() clamps this to 100..50000, so 60 is saved as 100 and 90000 as 50000.
     */
    var logTailLines: Int = 5000
        private set

    // Notifications - Slack
    var slackEnabled: Boolean = false
        /**
         * Slack master switch. Only configure() changes it.
         */
        private set
    /**
     * The general webhook, stored encrypted. doTestSlackWebhook falls back to it when the form
     * field is blank.
     */
    var slackWebhookUrl: Secret = Secret.fromString("")
        private set
    /**
     * Plaintext form of the general webhook URL.
     */
    fun getSlackWebhookUrlValue(): String = Secret.toString(slackWebhookUrl)
    /**
     * Per-event webhook. Like the others below, it is replaced only by a non-blank form value.
     */
    var slackWebhookBuildFailure: Secret = Secret.fromString("")
        private set
    fun getSlackWebhookBuildFailureValue(): String = Secret.toString(slackWebhookBuildFailure)
    /**
     * Webhook for agent-offline events. A blank form value keeps the stored one.
     */
    var slackWebhookAgentOffline: Secret = Secret.fromString("")
        private set
    fun getSlackWebhookAgentOfflineValue(): String = Secret.toString(slackWebhookAgentOffline)
    /**
     * Webhook for unstable-build events. A blank form value keeps the stored one.
     */
    var slackWebhookBuildUnstable: Secret = Secret.fromString("")
        private set
    fun getSlackWebhookBuildUnstableValue(): String = Secret.toString(slackWebhookBuildUnstable)
    /**
     * Webhook for queue-high events. A blank form value keeps the stored one.
     */
    var slackWebhookQueueHigh: Secret = Secret.fromString("")
        private set
    fun getSlackWebhookQueueHighValue(): String = Secret.toString(slackWebhookQueueHigh)
    /**
     * Derived, never read from the form: configure() rebuilds it as a comma-joined list from the
     * four event flags below.
     */
    var slackEnabledEvents: String = ""
        private set
    /**
     * The four event flags are the source of truth for slackEnabledEvents and are read before that
     * string is rebuilt.
     */
    var slackEventBuildFailure: Boolean = false
        private set
    var slackEventAgentOffline: Boolean = false
        private set
    var slackEventBuildUnstable: Boolean = false
        private set
    var slackEventQueueHigh: Boolean = false
        private set
    /**
     * configure() clamps this to 0..200.
     */
    var slackConsoleLogLines: Int = 20
        private set

    // Notifications - Email
    var emailEnabled: Boolean = false
        /**
         * Email master switch.
         */
        private set
    /**
     * A blank host, in both the form and the saved settings, stops doTestSmtpEmail before any
     * send.
     */
    var smtpHost: String = ""
        private set
    /**
     * configure() clamps this to 1..65535. doTestSmtpEmail does not clamp the form value; it only
     * falls back here when that value is not an integer.
     */
    var smtpPort: Int = 587
        private set
    /**
     * doTestSmtpEmail uses the form's checkbox value, not this field.
     */
    var smtpTls: Boolean = true
        private set
    var smtpUsername: String = ""
        private set
    /**
     * Stored encrypted. A blank form value keeps the previous password.
     */
    var smtpPassword: Secret = Secret.fromString("")
        private set
    fun getSmtpPasswordValue(): String = Secret.toString(smtpPassword)
    /**
     * Used as the sender whenever the form sends a blank from-address.
     */
    var emailFromAddress: String = "Build Butler <builds@localhost>"
        private set

    // Queue Alerts
    var queueAlertRulesJson: String = DEFAULT_QUEUE_ALERT_RULES
        /**
         * Stored as raw JSON text. configure() does not parse or check it.
         */
        private set
    /**
     * configure() clamps this to 1..1440.
     */
    var queueAlertCooldownMinutes: Int = 5
        private set

    // Flaky test detection
    var flakyTestDetectionEnabled: Boolean = true
        /**
         * Flaky-detection switch. The thresholds below are only stored here.
         */
        private set
    /**
     * configure() clamps this to 2..100.
     */
    var flakyTransitionCount: Int = 5
        private set
    /**
     * configure() clamps this to 5..365.
     */
    var flakyWindowSize: Int = 30
        private set
    /**
     * configure() clamps this to 1..100.
     */
    var flakyReliabilityThreshold: Int = 80
        private set
    /**
     * Defaults to false.
     */
    var flakyRemoveFromCalculations: Boolean = false
        private set

    // Bug Tracking - JIRA
    var jiraEnabled: Boolean = false
        /**
         * JIRA switch.
         */
        private set
    /**
     * doTestJiraConnection trims trailing slashes from this before appending the REST path.
     */
    var jiraBaseUrl: String = ""
        private set
    var jiraEmail: String = ""
        private set
    /**
     * Stored encrypted. It is the fallback token in doTestJiraConnection.
     */
    var jiraApiToken: Secret = Secret.fromString("")
        private set
    fun getJiraApiTokenValue(): String = Secret.toString(jiraApiToken)

    // Bug Tracking - Azure DevOps
    var adoEnabled: Boolean = false
        /**
         * Azure DevOps switch.
         */
        private set
    /**
     * Stored as entered. Nothing in this class calls Azure DevOps.
     */
    var adoOrgUrl: String = ""
        private set
    var adoProject: String = ""
        private set
    /**
     * Stored encrypted. A blank form value keeps the previous token.
     */
    var adoApiToken: Secret = Secret.fromString("")
        private set
    fun getAdoApiTokenValue(): String = Secret.toString(adoApiToken)

    // TestRail Sync
    var testrailEnabled: Boolean = false
        /**
         * TestRail switch.
         */
        private set
    var testrailBaseUrl: String = ""
        private set
    var testrailEmail: String = ""
        private set
    var testrailApiKey: Secret = Secret.fromString("")
        private set
    fun getTestrailApiKeyValue(): String = Secret.toString(testrailApiKey)
    /**
     * Raw JSON text. It is set both by configure() and by updateTestrailMappings(), and both save.
     */
    var testrailMappingsJson: String = DEFAULT_TESTRAIL_MAPPINGS
        private set

    // ALM Sync
    var almEnabled: Boolean = false
        /**
         * ALM switch.
         */
        private set
    /**
     * Stored flag. This class only sets it from the form.
     */
    var almProjectJsonEnabled: Boolean = false
        private set
    /**
     * The ALM buttons strip a trailing "/qcbin" and slashes from this before use.
     */
    var almUrl: String = ""
        private set
    var almUsername: String = ""
        private set
    /**
     * Stored encrypted. It is the fallback password in both ALM buttons.
     */
    var almPassword: Secret = Secret.fromString("")
        private set
    fun getAlmPasswordValue(): String = Secret.toString(almPassword)

    /** JSON mapping rules used by the ALM test sync. */
    var almMappingsJson: String = DEFAULT_ALM_MAPPINGS
        /**
         * configure() never writes this; only updateAlmMappings() does. doTestAlmSync reads it as
         * the fallback source of projects and the source of test lab folders.
         */
        private set
    /**
     * The per-project XML mapping that doTestAlmSync parses for projects, field mappings and
     * default values.
     */
    var almMappingsXml: String = DEFAULT_ALM_MAPPINGS_XML
        private set

    // AI Provider
    var aiProviderEnabled: Boolean = false
        /**
         * AI provider switch.
         */
        private set
    /**
     * A lowercase key such as "openai", matching the values offered by doFillAiProviderItems.
     */
    var aiProvider: String = ""
        private set
    var aiModel: String = ""
        private set
    /**
     * Stored encrypted. updateAiSettings only replaces it when given a non-blank key, and
     * resetAiSettings clears it.
     */
    var aiApiKey: Secret = Secret.fromString("")
        private set
    fun getAiApiKeyValue(): String = Secret.toString(aiApiKey)

    // Analytics (opt-out)
    var analyticsEnabled: Boolean = true
        /**
         * Analytics is opt-out, so this defaults to true.
         */
        private set
    /**
     * Filled with a random UUID by the constructor on first load. doActivateLicense also sends it
     * as the instance id.
     */
    var analyticsId: String = ""
        private set

    // License
    var licenseKey: String = ""
        /**
         * Stored as plain text, not as a Secret. configure() only overwrites it with a non-blank
         * value.
         */
        private set
    /**
     * Returns the stored key as it is, with no decryption step.
     */
    fun getLicenseKeyValue(): String = licenseKey

    // License state cache
    var licenseCachedValid: Boolean = false
    /**
     * These cache fields have public setters and are filled only through updateLicenseCache.
     * Because they are ordinary fields, the next save() writes them to disk along with the rest.
     */
    var licenseCachedTier: String = "unknown"
    var licenseCachedExpiresAt: String = ""
    var licenseCachedLicensedTo: String = ""
    var licenseCachedMessage: String = "No license configured"
    var licenseCachedCheckedAt: Long = 0L

    /**
     * Property initializers run before this block. It must stay below every field declaration, or
     * load() would be followed by defaults overwriting the loaded values.
     */
    init {
        load()
        if (analyticsId.isBlank()) {
            analyticsId = UUID.randomUUID().toString()
            save()
        }
    }

    /**
     * Copies a LicenseState into the cache fields. A null expiry becomes "", so the cache never
     * holds null. It does not call save().
     */
    fun updateLicenseCache(state: LicenseManager.LicenseState) {
        licenseCachedValid = state.valid
        licenseCachedTier = state.tier
        licenseCachedExpiresAt = state.expiresAt ?: ""
        licenseCachedLicensedTo = state.licensedTo
        licenseCachedMessage = state.message
        licenseCachedCheckedAt = state.checkedAt
    }

    @POST
    fun doActivateLicense(@QueryParameter("licenseKey") licenseKeyParam: String): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)
        // A blank field means "recheck the saved key", so the button also works after the key has
        // been saved.
        val keyToCheck = licenseKeyParam.ifBlank { getLicenseKeyValue() }
        if (keyToCheck.isBlank()) {
            return FormValidation.error("Please enter a license key")
        }

        val instanceId = analyticsId
        // The analytics UUID serves as the instance identifier for the check.
        val state = LicenseManager.checkNow(keyToCheck, instanceId)

        // Persist a newly entered key
        if (licenseKeyParam.isNotBlank() && licenseKeyParam != getLicenseKeyValue()) {
            // The new key is stored and saved whether or not the check reported it valid. A blank
            // field or the already-saved key causes no write.
            licenseKey = licenseKeyParam
            save()
        }

        // Example: valid, licensed to "Acme", tier "pro", no expiry gives "✓ Acme — pro license,
        // never expires". An invalid key shows the state's message as an error.
        return if (state.valid) {
            val expiry = if (state.expiresAt != null) ", expires ${state.expiresAt}" else ", never expires"
            FormValidation.ok("✓ ${state.licensedTo} — ${state.tier} license$expiry")
        } else {
            FormValidation.error(state.message)
        }
    }

    /**
     * The Jenkins base class builds the name of the saved settings file from this id, so changing
     * it would orphan the existing saved configuration.
     */
    override fun getId(): String = "io.jenkins.plugins.buildbutler.BuildButlerConfigExtension"

    /**
     * Maps form JSON onto the fields. optString/optInt/optBoolean return the current value when a
     * key is missing, so absent fields keep their old value. Numeric fields are clamped, secrets
     * change only on non-blank input, and save() runs even when json is null. It always returns
     * true.
     */
    override fun configure(req: StaplerRequest?, json: JSONObject?): Boolean {
        if (json != null) {
            // Blank means "unchanged", because the form does not echo the saved secret back. For
            // this reason, a stored database URL cannot be cleared from the form.
            json.optString("databaseUrl", "")?.let { if (it.isNotBlank()) databaseUrl = Secret.fromString(it) }
            // Example: 0 becomes 1 and 80 becomes 50.
            connectionPoolSize = json.optInt("connectionPoolSize", connectionPoolSize).coerceIn(1, 50)
            showSeedData = json.optBoolean("showSeedData", showSeedData)

            s3EndpointUrl = json.optString("s3EndpointUrl", s3EndpointUrl)
            s3BucketName = json.optString("s3BucketName", s3BucketName)
            // Both S3 credentials use the same keep-if-blank rule as the other secrets.
            json.optString("s3AccessKeyId", "")?.let { if (it.isNotBlank()) s3AccessKeyId = Secret.fromString(it) }
            json.optString("s3SecretAccessKey", "")?.let { if (it.isNotBlank()) s3SecretAccessKey = Secret.fromString(it) }
            s3Region = json.optString("s3Region", s3Region)
            s3PathPrefix = json.optString("s3PathPrefix", s3PathPrefix)
            s3UsePathStyle = json.optBoolean("s3UsePathStyle", s3UsePathStyle)

            enabled = json.optBoolean("enabled", enabled)
            // Labels may not contain spaces
            jenkinsLabel = json.optString("jenkinsLabel", jenkinsLabel).replace(" ", "")
            // Job patterns are stored without the check that doCheckJobPatterns shows in the UI.
            jobPatterns = json.optString("jobPatterns", jobPatterns)
            excludeJobPatterns = json.optString("excludeJobPatterns", excludeJobPatterns)
            collectBuildLogs = json.optBoolean("collectBuildLogs", collectBuildLogs)
            logTailLines = json.optInt("logTailLines", logTailLines).coerceIn(100, 50000)

            // Slack
            slackEnabled = json.optBoolean("slackEnabled", slackEnabled)
            // Each webhook is replaced independently, so leaving one blank keeps its saved value
            // while others change.
            json.optString("slackWebhookUrl", "")?.let { if (it.isNotBlank()) slackWebhookUrl = Secret.fromString(it) }
            json.optString("slackWebhookBuildFailure", "")?.let { if (it.isNotBlank()) slackWebhookBuildFailure = Secret.fromString(it) }
            json.optString("slackWebhookAgentOffline", "")?.let { if (it.isNotBlank()) slackWebhookAgentOffline = Secret.fromString(it) }
            json.optString("slackWebhookBuildUnstable", "")?.let { if (it.isNotBlank()) slackWebhookBuildUnstable = Secret.fromString(it) }
            json.optString("slackWebhookQueueHigh", "")?.let { if (it.isNotBlank()) slackWebhookQueueHigh = Secret.fromString(it) }

            // Derive enabledEvents from individual checkboxes
            slackEventBuildFailure = json.optBoolean("slackEventBuildFailure", slackEventBuildFailure)
            // The checkbox flags are read first, because the joined event list below is computed
            // from them.
            slackEventAgentOffline = json.optBoolean("slackEventAgentOffline", slackEventAgentOffline)
            slackEventBuildUnstable = json.optBoolean("slackEventBuildUnstable", slackEventBuildUnstable)
            slackEventQueueHigh = json.optBoolean("slackEventQueueHigh", slackEventQueueHigh)
            // Example: build-failure and queue-high checked gives "build_failure,queue_high", and
            // no boxes checked gives "".
            slackEnabledEvents = listOfNotNull(
                if (slackEventBuildFailure) "build_failure" else null,
                if (slackEventAgentOffline) "agent_offline" else null,
                if (slackEventBuildUnstable) "build_unstable" else null,
                if (slackEventQueueHigh) "queue_high" else null
            ).joinToString(",")
            // Zero is allowed, unlike most clamped ranges here.
            slackConsoleLogLines = json.optInt("slackConsoleLogLines", slackConsoleLogLines).coerceIn(0, 200)

            // Email
            emailEnabled = json.optBoolean("emailEnabled", emailEnabled)
            smtpHost = json.optString("smtpHost", smtpHost)
            // Example: 0 becomes 1 and 70000 becomes 65535.
            smtpPort = json.optInt("smtpPort", smtpPort).coerceIn(1, 65535)
            smtpTls = json.optBoolean("smtpTls", smtpTls)
            smtpUsername = json.optString("smtpUsername", smtpUsername)
            json.optString("smtpPassword", "")?.let { if (it.isNotBlank()) smtpPassword = Secret.fromString(it) }
            emailFromAddress = json.optString("emailFromAddress", emailFromAddress)

            // Queue Alerts
            queueAlertRulesJson = json.optString("queueAlertRulesJson", queueAlertRulesJson)
            // Example: 0 becomes 1 and 5000 becomes 1440 minutes, which is one day.
            queueAlertCooldownMinutes = json.optInt("queueAlertCooldownMinutes", queueAlertCooldownMinutes).coerceIn(1, 1440)

            // Flaky test detection
            flakyTestDetectionEnabled = json.optBoolean("flakyTestDetectionEnabled", flakyTestDetectionEnabled)
            // The three detection limits are clamped independently. Nothing checks the transition
            // count against the window size.
            flakyTransitionCount = json.optInt("flakyTransitionCount", flakyTransitionCount).coerceIn(2, 100)
            flakyWindowSize = json.optInt("flakyWindowSize", flakyWindowSize).coerceIn(5, 365)
            flakyReliabilityThreshold = json.optInt("flakyReliabilityThreshold", flakyReliabilityThreshold).coerceIn(1, 100)
            flakyRemoveFromCalculations = json.optBoolean("flakyRemoveFromCalculations", flakyRemoveFromCalculations)

            // JIRA
            jiraEnabled = json.optBoolean("jiraEnabled", jiraEnabled)
            jiraBaseUrl = json.optString("jiraBaseUrl", jiraBaseUrl)
            jiraEmail = json.optString("jiraEmail", jiraEmail)
            json.optString("jiraApiToken", "")?.let { if (it.isNotBlank()) jiraApiToken = Secret.fromString(it) }

            // Azure DevOps
            adoEnabled = json.optBoolean("adoEnabled", adoEnabled)
            adoOrgUrl = json.optString("adoOrgUrl", adoOrgUrl)
            adoProject = json.optString("adoProject", adoProject)
            json.optString("adoApiToken", "")?.let { if (it.isNotBlank()) adoApiToken = Secret.fromString(it) }

            // TestRail
            testrailEnabled = json.optBoolean("testrailEnabled", testrailEnabled)
            testrailBaseUrl = json.optString("testrailBaseUrl", testrailBaseUrl)
            testrailEmail = json.optString("testrailEmail", testrailEmail)
            json.optString("testrailApiKey", "")?.let { if (it.isNotBlank()) testrailApiKey = Secret.fromString(it) }
            // TestRail mappings are stored as raw text here. Only doTestTestrailSync parses them.
            testrailMappingsJson = json.optString("testrailMappingsJson", testrailMappingsJson)

            // ALM
            almEnabled = json.optBoolean("almEnabled", almEnabled)
            almProjectJsonEnabled = json.optBoolean("almProjectJsonEnabled", almProjectJsonEnabled)
            almUrl = json.optString("almUrl", almUrl)
            almUsername = json.optString("almUsername", almUsername)
            json.optString("almPassword", "")?.let { if (it.isNotBlank()) almPassword = Secret.fromString(it) }
            // Only the XML mapping comes from the form. almMappingsJson stays as updateAlmMappings
            // last set it.
            almMappingsXml = json.optString("almMappingsXml", almMappingsXml)

            // AI Provider
            aiProviderEnabled = json.optBoolean("aiProviderEnabled", aiProviderEnabled)
            aiProvider = json.optString("aiProvider", aiProvider)
            aiModel = json.optString("aiModel", aiModel)
            json.optString("aiApiKey", "")?.let { if (it.isNotBlank()) aiApiKey = Secret.fromString(it) }

            // Analytics
            analyticsEnabled = json.optBoolean("analyticsEnabled", analyticsEnabled)

            // License (save key only — activation happens via doActivateLicense)
            json.optString("licenseKey", "")?.let { if (it.isNotBlank()) licenseKey = it }
        }
        // Persists every field through the GlobalConfiguration base class, including the license
        // cache fields.
        save()
        return true
    }

    /**
     * Opens one direct JDBC connection, independent of the shared DatabaseManager pool, and
     * reports host, port and catalog. Failures are logged at FINE and shown as a form error.
     */
    @POST
    fun doTestDatabaseConnection(
        @QueryParameter("databaseUrl") databaseUrl: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        // Round-tripping through Secret turns a value the form sent back in encrypted form into
        // plaintext. Blank then falls back to the saved URL.
        val urlToTest = Secret.toString(Secret.fromString(databaseUrl))
            .ifBlank { getDatabaseUrlValue() }

        if (urlToTest.isBlank()) {
            return FormValidation.error("Please provide a database URL")
        }

        return try {
            // Loads the PostgreSQL driver with this plugin's class loader so DriverManager can
            // find it inside the plugin's isolated class loader.
            Class.forName("org.postgresql.Driver", true, javaClass.classLoader)
            // Credentials are taken from the parsed URL and passed as connection properties, not
            // left in the JDBC URL.
            val dbConfig = DatabaseManager.parseConnectionUrl(urlToTest)

            val props = Properties()
            dbConfig.username?.let { props.put("user", it) }
            dbConfig.password?.let { props.put("password", it) }

            // use() closes the connection on both success and exception.
            DriverManager.getConnection(dbConfig.jdbcUrl, props).use { conn ->
                val meta = conn.metaData
                val pgVersion = meta.databaseProductVersion

                // Counts tables in the public schema.
                val rs = conn.createStatement().executeQuery(
                    "SELECT count(*) FROM information_schema.tables WHERE table_schema = 'public'"
                )
                var tableCount = 0
                if (rs.next()) tableCount = rs.getInt(1)
                rs.close()

                // The catalog is the database name, or "unknown" when the driver returns null.
                val dbName = conn.catalog ?: "unknown"
                val url = conn.metaData.url ?: ""

                FormValidation.ok("Connection OK. ${URI(url.removePrefix("jdbc:")).host ?: "unknown"}:${if (URI(url.removePrefix("jdbc:")).port > 0) URI(url.removePrefix("jdbc:")).port else 5432}/$dbName")
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "Database connection test failed", e)
            FormValidation.error("Connection failed: ${e.message}")
        }
    }

    /**
     * Unlike the seed and drop buttons, this always calls initialize on the shared DatabaseManager
     * and then initSchema. Afterwards it counts public tables over a separate direct connection.
     */
    @POST
    fun doInitializeSchema(
        @QueryParameter("databaseUrl") databaseUrl: String,
        @QueryParameter("connectionPoolSize") connectionPoolSize: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val urlToUse = Secret.toString(Secret.fromString(databaseUrl))
            .ifBlank { getDatabaseUrlValue() }

        if (urlToUse.isBlank()) {
            return FormValidation.error("Please provide a database URL first")
        }

        return try {
            // Form text that is not a number falls back to 5. Example: "abc" gives 5 and "200"
            // gives 50.
            val poolSize = connectionPoolSize.toIntOrNull()?.coerceIn(1, 50) ?: 5
            DatabaseManager.initialize(urlToUse, poolSize)
            // initSchema runs against the pool set up on the line above, so the order of these two
            // calls matters.
            DatabaseManager.initSchema()

            Class.forName("org.postgresql.Driver", true, javaClass.classLoader)
            val dbConfig = DatabaseManager.parseConnectionUrl(urlToUse)
            val props = Properties()
            dbConfig.username?.let { props.put("user", it) }
            dbConfig.password?.let { props.put("password", it) }

            DriverManager.getConnection(dbConfig.jdbcUrl, props).use { conn ->
                val rs = conn.createStatement().executeQuery(
                    "SELECT count(*) FROM information_schema.tables WHERE table_schema = 'public'"
                )
                var tableCount = 0
                if (rs.next()) tableCount = rs.getInt(1)
                rs.close()
                // The reported number is every table in the public schema, including any that
                // already existed, not only those just created.
                FormValidation.ok("Schema initialized! $tableCount tables created.")
            }
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "Schema initialization failed", e)
            FormValidation.error("Schema initialization failed: ${e.message}")
        }
    }

    /**
     * Reuses the shared pool when it is already initialized for the same URL, and re-initializes
     * only when it is not initialized or the URL differs. It then returns SeedDataGenerator's
     * message.
     */
    @POST
    fun doSeedSampleData(
        @QueryParameter("databaseUrl") databaseUrl: String,
        @QueryParameter("connectionPoolSize") connectionPoolSize: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val urlToUse = Secret.toString(Secret.fromString(databaseUrl))
            .ifBlank { getDatabaseUrlValue() }

        if (urlToUse.isBlank()) {
            return FormValidation.error("Please provide a database URL first")
        }

        return try {
            val poolSize = connectionPoolSize.toIntOrNull()?.coerceIn(1, 50) ?: 5
            // Comparing connectionUrl prevents seeding into a different database than the one
            // typed in the form.
            if (!DatabaseManager.isInitialized() || DatabaseManager.connectionUrl != urlToUse) {
                DatabaseManager.initialize(urlToUse, poolSize)
            }
            // The string from seed() is shown to the user as it is.
            val result = SeedDataGenerator.seed()
            FormValidation.ok(result)
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "Seeding sample data failed", e)
            FormValidation.error("Seeding failed: ${e.message}")
        }
    }

    /**
     * Same pool-reuse rule as doSeedSampleData, then calls dropSeedData.
     */
    @POST
    fun doDropSeedData(
        @QueryParameter("databaseUrl") databaseUrl: String,
        @QueryParameter("connectionPoolSize") connectionPoolSize: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val urlToUse = Secret.toString(Secret.fromString(databaseUrl))
            .ifBlank { getDatabaseUrlValue() }

        if (urlToUse.isBlank()) {
            return FormValidation.error("Please provide a database URL first")
        }

        return try {
            val poolSize = connectionPoolSize.toIntOrNull()?.coerceIn(1, 50) ?: 5
            // Re-initializes only when the pool is missing or points at a different URL.
            if (!DatabaseManager.isInitialized() || DatabaseManager.connectionUrl != urlToUse) {
                DatabaseManager.initialize(urlToUse, poolSize)
            }
            val result = SeedDataGenerator.dropSeedData()
            FormValidation.ok(result)
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "Dropping seed data failed", e)
            FormValidation.error("Drop seed data failed: ${e.message}")
        }
    }

    /**
     * Same pool-reuse rule, but calls dropAllData. The only guard before it runs is the ADMINISTER
     * permission check.
     */
    @POST
    fun doDropAllData(
        @QueryParameter("databaseUrl") databaseUrl: String,
        @QueryParameter("connectionPoolSize") connectionPoolSize: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val urlToUse = Secret.toString(Secret.fromString(databaseUrl))
            .ifBlank { getDatabaseUrlValue() }

        if (urlToUse.isBlank()) {
            return FormValidation.error("Please provide a database URL first")
        }

        return try {
            val poolSize = connectionPoolSize.toIntOrNull()?.coerceIn(1, 50) ?: 5
            if (!DatabaseManager.isInitialized() || DatabaseManager.connectionUrl != urlToUse) {
                DatabaseManager.initialize(urlToUse, poolSize)
            }
            val result = SeedDataGenerator.dropAllData()
            FormValidation.ok(result)
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "Dropping all data failed", e)
            FormValidation.error("Drop all data failed: ${e.message}")
        }
    }

    /**
     * Checks connectivity, then proves write access by uploading a uniquely named object. Every
     * string input falls back to its saved value when blank, while the path-style flag always
     * comes from the form.
     */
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

        // A blank endpoint in both the form and the saved settings passes through as "" to
        // S3StorageClient.
        val endpoint = s3EndpointUrl.ifBlank { this.s3EndpointUrl }
        val bucket = s3BucketName.ifBlank { this.s3BucketName }
        // Both keys are unwrapped through Secret so that values sent back encrypted are decrypted
        // before use.
        val accessKey = Secret.toString(Secret.fromString(s3AccessKeyId)).ifBlank { getS3AccessKeyIdValue() }
        val secretKey = Secret.toString(Secret.fromString(s3SecretAccessKey)).ifBlank { getS3SecretAccessKeyValue() }
        val region = s3Region.ifBlank { this.s3Region }
        val prefix = s3PathPrefix.ifBlank { this.s3PathPrefix }

        // Bucket and both keys are required. The endpoint, region and prefix may be blank.
        if (bucket.isBlank()) {
            return FormValidation.error("S3 bucket name is required")
        }
        if (accessKey.isBlank() || secretKey.isBlank()) {
            return FormValidation.error("S3 access key and secret key are required")
        }

        return try {
            // A new client is built for each click, and it is shut down on both the
            // connect-failure and normal paths.
            val client = S3StorageClient(endpoint, bucket, accessKey, secretKey, region, prefix, s3UsePathStyle)
            // A false result returns an error before any write is tried.
            val connected = client.testConnection()
            if (!connected) {
                client.shutdown()
                return FormValidation.error("S3 connection failed. Check bucket name and credentials.")
            }

            // Test write by uploading a small test object
            val testKey = ".connection-test-${UUID.randomUUID()}"
            // The object key carries a random UUID and the body carries a timestamp, so repeated
            // tests never overwrite each other.
            val testContent = "Build Butler connection test at ${Instant.now()}"
            val writeOk = client.putObject(testKey, testContent)
            // The client is shut down before the result is checked, so nothing on the following
            // branches uses it.
            client.shutdown()

            if (writeOk) {
                FormValidation.ok("S3 connection successful! Bucket '$bucket' is accessible and writable.")
            } else {
                FormValidation.error("Bucket reachable but write failed. Check write permissions.")
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "S3 connection test failed", e)
            FormValidation.error("S3 connection failed: ${e.message}")
        }
    }

    /**
     * Deletes every object the client reaches under the given bucket and prefix. Unlike the S3
     * test, it does not require credentials up front.
     */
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

        val endpoint = s3EndpointUrl.ifBlank { this.s3EndpointUrl }
        val bucket = s3BucketName.ifBlank { this.s3BucketName }
        val accessKey = Secret.toString(Secret.fromString(s3AccessKeyId)).ifBlank { getS3AccessKeyIdValue() }
        val secretKey = Secret.toString(Secret.fromString(s3SecretAccessKey)).ifBlank { getS3SecretAccessKeyValue() }
        val region = s3Region.ifBlank { this.s3Region }
        val prefix = s3PathPrefix.ifBlank { this.s3PathPrefix }

        if (bucket.isBlank()) {
            return FormValidation.error("S3 bucket name is required")
        }

        return try {
            val client = S3StorageClient(endpoint, bucket, accessKey, secretKey, region, prefix, s3UsePathStyle)
            val deleted = client.deleteAllObjects()
            client.shutdown()

            // A negative count is reported as failure, while zero or more is shown as the number
            // deleted.
            if (deleted >= 0) {
                FormValidation.ok("Deleted $deleted objects from bucket '$bucket'.")
            } else {
                FormValidation.error("Failed to delete objects. Check permissions.")
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "S3 bucket reset failed", e)
            FormValidation.error("Bucket reset failed: ${e.message}")
        }
    }

    /**
     * Checks JIRA credentials with a single GET to /rest/api/3/myself using HTTP Basic auth, and
     * reports success, an auth error for 4xx, or a URL warning for other codes.
     */
    @POST
    fun doTestJiraConnection(
        @QueryParameter("jiraBaseUrl") jiraBaseUrl: String,
        @QueryParameter("jiraEmail") jiraEmail: String,
        @QueryParameter("jiraApiToken") jiraApiToken: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val baseUrl = jiraBaseUrl.ifBlank { this.jiraBaseUrl }
        val email = jiraEmail.ifBlank { this.jiraEmail }
        // Token resolution: a blank value uses the saved token, a value still wrapped in braces
        // after unwrapping is treated as undecryptable and also uses the saved token, and anything
        // else is used trimmed.
        val apiToken = Secret.toString(Secret.fromString(jiraApiToken)).trim().let {
            when {
                it.isBlank() -> getJiraApiTokenValue().trim()
                it.startsWith("{") && it.endsWith("}") -> getJiraApiTokenValue().trim() // Still-encrypted value
                else -> it
            }
        }

        // URL, email and token are all required once the fallbacks have been applied.
        if (baseUrl.isBlank() || email.isBlank() || apiToken.isBlank()) {
            return FormValidation.error("JIRA URL, email, and API token are all required")
        }

        // A short-lived client with 10-second connect and read timeouts, built for this single
        // request.
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        // Credentials.basic produces "Basic " plus Base64 of "email:token".
        val credential = Credentials.basic(email, apiToken)
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/rest/api/3/myself")
            .header("Authorization", credential)
            .header("Accept", "application/json")
            .get()
            .build()

        return try {
            httpClient.newCall(request).execute().use { response ->
                when {
                    response.isSuccessful -> FormValidation.ok("JIRA connection successful!")
                    // Any 4xx, including 404, is reported as an authentication problem. 5xx and
                    // other non-success codes become a warning.
                    response.code in 400..499 -> FormValidation.error("JIRA authentication failed (HTTP ${response.code}). Check email and API token.")
                    else -> FormValidation.warning("JIRA returned HTTP ${response.code}. Check the base URL.")
                }
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "JIRA connection test failed", e)
            FormValidation.error("JIRA connection failed: ${e.message}")
        } finally {
            // Stops the dispatcher threads and drops pooled connections so the throwaway client
            // leaves nothing running. This runs on success and failure alike.
            httpClient.dispatcher.executorService.shutdown()
            httpClient.connectionPool.evictAll()
        }
    }

    /**
     * Checks TestRail credentials with GET get_current_user and, on success, shows the user name
     * when the body contains one.
     */
    @POST
    fun doTestTestrailConnection(
        @QueryParameter("testrailBaseUrl") testrailBaseUrl: String,
        @QueryParameter("testrailEmail") testrailEmail: String,
        @QueryParameter("testrailApiKey") testrailApiKey: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        // Trailing slashes are removed here, so the request URL below can append "/index.php"
        // directly.
        val baseUrl = testrailBaseUrl.ifBlank { this.testrailBaseUrl }.trimEnd('/')
        val email = testrailEmail.ifBlank { this.testrailEmail }
        // Same resolution as the JIRA token: blank or still-braced input falls back to the saved
        // API key.
        val apiKey = Secret.toString(Secret.fromString(testrailApiKey)).trim().let {
            when {
                it.isBlank() -> getTestrailApiKeyValue().trim()
                it.startsWith("{") && it.endsWith("}") -> getTestrailApiKeyValue().trim()
                else -> it
            }
        }

        if (baseUrl.isBlank() || email.isBlank() || apiKey.isBlank()) {
            return FormValidation.error("TestRail URL, email, and API key are all required")
        }

        // Builds the Basic header by hand from UTF-8 bytes of "email:apiKey". The result matches
        // Credentials.basic.
        val authHeader = "Basic " + Base64.getEncoder()
            .encodeToString("$email:$apiKey".toByteArray(Charsets.UTF_8))

        val httpClient = OkHttpClient.Builder()
            .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        val request = Request.Builder()
            .url("$baseUrl/index.php?/api/v2/get_current_user")
            .header("Authorization", authHeader)
            .header("Content-Type", "application/json")
            .get()
            .build()

        return try {
            httpClient.newCall(request).execute().use { response ->
                when {
                    response.isSuccessful -> {
                        val body = response.body?.string() ?: ""
                        // Takes the first "name" string in the JSON body. Example:
                        // {"id":3,"name":"QA Bot"} gives "QA Bot". If there is no match, the
                        // generic success text is shown.
                        val userName = Regex(""""name"\s*:\s*"([^"]+)"""").find(body)?.groupValues?.get(1)
                        FormValidation.ok(if (userName != null) "TestRail connection successful! Logged in as: $userName" else "TestRail connection successful!")
                    }
                    // As with JIRA, any 4xx is reported as an authentication failure.
                    response.code in 400..499 -> FormValidation.error("TestRail authentication failed (HTTP ${response.code}). Check email and API key.")
                    else -> FormValidation.warning("TestRail returned HTTP ${response.code}. Check the base URL.")
                }
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "TestRail connection test failed", e)
            FormValidation.error("TestRail connection failed: ${e.message}")
        } finally {
            // Releases the throwaway client's threads and connections whatever the outcome.
            httpClient.dispatcher.executorService.shutdown()
            httpClient.connectionPool.evictAll()
        }
    }

    /**
     * Posts a sample message through SlackNotifier to the given or saved webhook.
     */
    @POST
    fun doTestSlackWebhook(
        @QueryParameter("slackWebhookUrl") slackWebhookUrl: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        // Unwraps a form value that may be encrypted, and falls back to the saved general webhook
        // when it is blank.
        val url = Secret.toString(Secret.fromString(slackWebhookUrl)).ifBlank { getSlackWebhookUrlValue() }
        if (url.isBlank()) {
            return FormValidation.error("Please provide a Slack webhook URL")
        }

        // A URL without the standard Slack hooks prefix gets a warning and no message is sent.
        if (!url.startsWith("https://hooks.slack.com/")) {
            return FormValidation.warning("URL does not appear to be a standard Slack webhook URL")
        }

        // The notifier is created outside the try so that the finally block can shut it down on
        // every path.
        val notifier = SlackNotifier()
        return try {
            val success = notifier.sendTestMessage(url)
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

    /**
     * Sends one test email through EmailNotifier to the address typed in the form. Host, username,
     * password and sender fall back to saved values; the TLS flag and destination come only from
     * the form.
     */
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

        val host = smtpHost.ifBlank { this.smtpHost }
        // A non-numeric port uses the saved port. A numeric one is used as typed, without the
        // clamp configure() applies.
        val port = smtpPort.toIntOrNull() ?: this.smtpPort
        val username = smtpUsername.ifBlank { this.smtpUsername }
        val password = Secret.toString(Secret.fromString(smtpPassword)).ifBlank { getSmtpPasswordValue() }
        val from = emailFromAddress.ifBlank { this.emailFromAddress }

        if (host.isBlank()) {
            return FormValidation.error("Please configure an SMTP host first")
        }
        // The destination has no saved fallback, so it must be entered each time.
        if (emailTestDestination.isBlank()) {
            return FormValidation.error("Please enter a test destination email address")
        }

        // Only surrounding whitespace is removed. The address is sent as the single recipient.
        val to = emailTestDestination.trim()
        val notifier = EmailNotifier()

        return try {
            // Subject and HTML body come from TestEmailTemplate. A false return is shown as a
            // generic failure that points to the logs.
            val success = notifier.sendEmail(
                smtpHost = host,
                smtpPort = port,
                smtpTls = smtpTls,
                smtpUsername = username,
                smtpPassword = password,
                fromAddress = from,
                recipients = listOf(to),
                subject = TestEmailTemplate.generateSubject(),
                htmlBody = TestEmailTemplate.generateHtml()
            )
            if (success) {
                FormValidation.ok("Test email sent to $to!")
            } else {
                FormValidation.error("Failed to send test email. Check SMTP settings and Jenkins logs.")
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "SMTP test email failed", e)
            FormValidation.error("SMTP test failed: ${e.message}")
        }
    }

    /**
     * Builds a one-line summary of database contents and, when credentials are saved, S3 object
     * stats. The S3 part uses the saved settings only, not the form.
     */
    @POST
    fun doDataOverview(
        @QueryParameter("databaseUrl") databaseUrl: String,
        @QueryParameter("connectionPoolSize") connectionPoolSize: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val urlToUse = Secret.toString(Secret.fromString(databaseUrl))
            .ifBlank { getDatabaseUrlValue() }

        if (urlToUse.isBlank()) {
            return FormValidation.error("Please configure a database URL first")
        }

        return try {
            val poolSize = connectionPoolSize.toIntOrNull()?.coerceIn(1, 50) ?: 5
            // Reuses the shared pool when it is already set up for this URL, as the seed and drop
            // buttons do.
            if (!DatabaseManager.isInitialized() || DatabaseManager.connectionUrl != urlToUse) {
                DatabaseManager.initialize(urlToUse, poolSize)
            }

            // The stats query runs inside DatabaseManager.transaction, using the named closure
            // object.
            val stats = DatabaseManager.transaction(BuildButlerLocalConfigurationDoDataOverviewStatsClosure)

            // Get S3 stats if configured
            var s3Info = ""
            // S3 stats are fetched only when bucket and both saved keys are non-blank. Any S3
            // failure is logged and simply leaves s3Info empty.
            if (s3BucketName.isNotBlank() && getS3AccessKeyIdValue().isNotBlank() && getS3SecretAccessKeyValue().isNotBlank()) {
                try {
                    val client = S3StorageClient(s3EndpointUrl, s3BucketName, getS3AccessKeyIdValue(), getS3SecretAccessKeyValue(), s3Region, s3PathPrefix, s3UsePathStyle)
                    val (count, totalSize) = client.getBucketStats()
                    client.shutdown()
                    val sizeStr = formatBytes(totalSize)
                    // Example: 12345 objects totalling 1572864 bytes gives " | S3: 12,345 objects
                    // (1.5 MB)". The grouping separator follows the default locale.
                    s3Info = " | S3: ${String.format("%,d", count)} objects ($sizeStr)"
                } catch (e: Exception) {
                    LOGGER.log(Level.FINE, "S3 stats unavailable", e)
                }
            }

            // Each stats entry is rendered by the summary closure and the entries are joined with
            // " | ". The S3 part is appended last.
            val summary = stats.joinToString(" | ", transform = BuildButlerLocalConfigurationDoDataOverviewSummaryClosure)
            FormValidation.ok("$summary$s3Info")
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "Data overview failed", e)
            FormValidation.error("Failed to load data overview: ${e.message}")
        }
    }

    /**
     * Delegates the login check to AlmSyncer.testConnection, which returns null on success and an
     * error text otherwise.
     */
    @POST
    fun doTestAlmConnection(
        @QueryParameter("almUrl") almUrl: String,
        @QueryParameter("almUsername") almUsername: String,
        @QueryParameter("almPassword") almPassword: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        // Normalizes the server URL. For example, "host/qcbin/" becomes "host", so the ALM code
        // receives the bare server URL.
        val resolvedUrl = almUrl.ifBlank { this.almUrl }.trimEnd('/').removeSuffix("/qcbin").trimEnd('/')
        val resolvedUser = almUsername.ifBlank { this.almUsername }
        // Same password resolution as the other connectors: blank or still-braced input uses the
        // saved password.
        val resolvedPassword = Secret.toString(Secret.fromString(almPassword)).trim().let {
            when {
                it.isBlank() -> getAlmPasswordValue().trim()
                it.startsWith("{") && it.endsWith("}") -> getAlmPasswordValue().trim()
                else -> it
            }
        }

        if (resolvedUrl.isBlank() || resolvedUser.isBlank() || resolvedPassword.isBlank()) {
            return FormValidation.error("ALM URL, username, and password are all required")
        }

        // Null means the connection worked. Any other string is shown after "ALM connection
        // failed:".
        val error = AlmSyncer.testConnection(
            almUrl = resolvedUrl,
            almUsername = resolvedUser,
            almPassword = resolvedPassword
        )

        return if (error == null) {
            FormValidation.ok("ALM connection successful!")
        } else {
            FormValidation.error("ALM connection failed: $error")
        }
    }

    /**
     * Pushes ten fixed sample test results to every ALM project found in the mappings and reports
     * per-project success or failure.
     */
    @POST
    fun doTestAlmSync(
        @QueryParameter("almUrl") almUrl: String,
        @QueryParameter("almUsername") almUsername: String,
        @QueryParameter("almPassword") almPassword: String,
        @QueryParameter("almMappingsXml") almMappingsXml: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        // The same URL normalization as doTestAlmConnection, so both buttons hit the same base
        // URL.
        val resolvedUrl = almUrl.ifBlank { this.almUrl }.trimEnd('/').removeSuffix("/qcbin").trimEnd('/')
        val resolvedUser = almUsername.ifBlank { this.almUsername }
        val resolvedPassword = Secret.toString(Secret.fromString(almPassword)).trim().let {
            when {
                it.isBlank() -> getAlmPasswordValue().trim()
                it.startsWith("{") && it.endsWith("}") -> getAlmPasswordValue().trim()
                else -> it
            }
        }

        if (resolvedUrl.isBlank() || resolvedUser.isBlank() || resolvedPassword.isBlank()) {
            return FormValidation.error("ALM URL, username, and password are all required")
        }

        // Use the submitted XML mappings, falling back to the saved ones
        val effectiveXml = almMappingsXml.ifBlank { this.almMappingsXml }

        // The minute-resolution timestamp makes the folder and test set names distinct across
        // runs, such as "Sync Test 2024-01-31 14:05".
        val sampleSuffix = LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

        // The fixed sample set holds 7 PASSED, 2 FAILED and 1 SKIPPED tests. The two failures
        // carry error messages, so the "Create" defect mode has something to act on.
        val sampleTests = listOf(
            TestCaseData(className = "com.example.ApiTest",         testName = "testLogin",            status = "PASSED",  duration = 0.5),
            TestCaseData(className = "com.example.ApiTest",         testName = "testGetUser",          status = "PASSED",  duration = 0.3),
            TestCaseData(className = "com.example.AuthTest",        testName = "testTokenExpiry",      status = "PASSED",  duration = 1.2),
            TestCaseData(className = "com.example.AuthTest",        testName = "testInvalidPassword",  status = "FAILED",  duration = 0.4, errorMessage = "Expected 401 but got 200"),
            TestCaseData(className = "com.example.DataTest",        testName = "testCreateRecord",     status = "PASSED",  duration = 0.8),
            TestCaseData(className = "com.example.DataTest",        testName = "testDeleteRecord",     status = "PASSED",  duration = 0.6),
            TestCaseData(className = "com.example.UiTest",          testName = "testHomePage",         status = "PASSED",  duration = 2.1),
            TestCaseData(className = "com.example.UiTest",          testName = "testLoginPage",        status = "FAILED",  duration = 1.7, errorMessage = "Element not found: #submit-btn"),
            TestCaseData(className = "com.example.IntegrationTest", testName = "testEndToEndFlow",     status = "PASSED",  duration = 3.4),
            TestCaseData(className = "com.example.IntegrationTest", testName = "testRetryLogic",        status = "SKIPPED", duration = 0.0)
        )

        // Determine which projects to sync based on XML content + JSON fallback
        val xmlProjects = AlmSyncer.parseProjectsFromMappingsXml(effectiveXml)
        // Parses the saved almMappingsJson into rules, using the type from the helper class for
        // Gson's generic list. Bad or null JSON yields an empty list rather than an error.
        val jsonRules = try {
            // The generic type is created at runtime so that Gson can build a typed List of
            // MappingRule.
            val type = BuildButlerLocalConfigurationDoTestAlmSyncJsonRulesTypeClosure().type
            Gson().fromJson<List<AlmSyncer.MappingRule>>(almMappingsJson, type) ?: emptyList()
        } catch (_: Exception) { emptyList() }

        // XML projects take priority. Only when the XML yields none are the JSON rules used,
        // keeping only those with a non-blank domain and project and removing duplicate pairs.
        val projectsToSync: List<Pair<String, String>> = if (xmlProjects.isNotEmpty()) {
            xmlProjects
        } else {
            jsonRules.filter { it.domain.isNotBlank() && it.project.isNotBlank() }
                .map { it.domain to it.project }
                .distinct()
        }
        // With no projects from either source, the button stops before any network call.
        if (projectsToSync.isEmpty()) {
            return FormValidation.error("No projects found in the XML. Add <project name=\"your-project\"> inside a <domain> block.")
        }

        // Each project is synced on its own, and an exception becomes an error result, so one
        // failing project does not stop the rest.
        val results = projectsToSync.map { (domain, project) ->
            // Find matching JSON rule for test lab directory (domain and project first, then domain, then first rule)
            val matchingRule = jsonRules.firstOrNull { it.domain.equals(domain, ignoreCase = true) && it.project.equals(project, ignoreCase = true) }
                ?: jsonRules.firstOrNull { it.domain.equals(domain, ignoreCase = true) }
                ?: jsonRules.firstOrNull()
            // A blank or missing test lab directory falls back to the fixed folder given here.
            val testLabDirectory = matchingRule?.testLabDirectory?.takeIf { it.isNotBlank() }
                ?: "Root\\BuildButler\\TestSync"

            // Read field mappings and default values directly from this project's XML block
            val fieldMappings = AlmSyncer.parseAlmFieldMappingsForProject(effectiveXml, domain, project)
            // Field mappings and default values are read from the XML block for this exact domain
            // and project.
            val defaultValues = AlmSyncer.parseAlmDefaultValuesForProject(effectiveXml, domain, project)

            try {
                // The last arguments pass the sample tests, an empty map, a defect config in
                // "Create" mode, the parsed field mappings, a true flag and the XML default
                // values.
                val syncResult = AlmSyncer.triggerSyncDirect(
                    resolvedUrl,
                    resolvedUser,
                    resolvedPassword,
                    domain,
                    project,
                    "Subject\\Sync Test $sampleSuffix",
                    testLabDirectory,
                    "BuildButler Test Sync $sampleSuffix",
                    sampleTests,
                    emptyMap(),
                    AlmSyncer.DefectConfig(mode = "Create"),
                    fieldMappings,
                    true,
                    defaultValues
                )
                // The test set URL marks a success. Created defects and defect errors are carried
                // along for the message.
                ProjResult(
                    key = "$domain/$project",
                    url = syncResult.testSetUrl,
                    defects = syncResult.createdDefects,
                    defectErrors = syncResult.defectErrors,
                    error = null
                )
            } catch (e: Exception) {
                // Keeps the exception message so it can be listed under the errors.
                ProjResult(key = "$domain/$project", url = null, defects = emptyList(), defectErrors = emptyList(), error = e.message)
            }
        }

        // Counts come from the fixed sample list, so every successful project reports 7 passed, 2
        // failed and 1 skipped.
        val passed = sampleTests.count { it.status == "PASSED" }
        val failed = sampleTests.count { it.status == "FAILED" }
        val skipped = sampleTests.count { it.status == "SKIPPED" }

        // A result counts as a success when it has a test set URL, and as an error when it has an
        // error message.
        val successes = results.filter { it.url != null }
        val errors = results.filter { it.error != null }

        // No successes gives an error, successes with no errors gives ok, and a mix gives a
        // warning that lists both groups.
        return when {
            successes.isEmpty() -> FormValidation.error(
                "Sync failed:\n" + errors.joinToString("\n", transform = BuildButlerLocalConfigurationDoTestAlmSyncMsgClosure)
            )
            errors.isEmpty() -> FormValidation.ok(
                "Test sync complete:\n" + successes.joinToString("\n", transform = BuildButlerLocalConfigurationDoTestAlmSyncLinesClosure(passed, failed, skipped))
            )
            else -> FormValidation.warning(
                "Partial sync:\n" +
                successes.joinToString("\n", transform = BuildButlerLocalConfigurationDoTestAlmSyncOkLinesClosure(passed, failed, skipped)) +
                "\nErrors:\n" + errors.joinToString("\n", transform = BuildButlerLocalConfigurationDoTestAlmSyncErrLinesClosure)
            )
        }
    }

    /**
     * Checks that the TestRail mappings parse as a non-empty JSON array, then checks credentials
     * with GET get_projects. It does not sync anything itself.
     */
    @POST
    fun doTestTestrailSync(
        @QueryParameter("testrailBaseUrl") testrailBaseUrl: String,
        @QueryParameter("testrailEmail") testrailEmail: String,
        @QueryParameter("testrailApiKey") testrailApiKey: String,
        @QueryParameter("testrailMappingsJson") testrailMappingsJson: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val baseUrl = testrailBaseUrl.ifBlank { this.testrailBaseUrl }.trimEnd('/')
        val email = testrailEmail.ifBlank { this.testrailEmail }
        // Same API key resolution as doTestTestrailConnection.
        val apiKey = Secret.toString(Secret.fromString(testrailApiKey)).trim().let {
            when {
                it.isBlank() -> getTestrailApiKeyValue().trim()
                it.startsWith("{") && it.endsWith("}") -> getTestrailApiKeyValue().trim()
                else -> it
            }
        }

        if (baseUrl.isBlank() || email.isBlank() || apiKey.isBlank()) {
            return FormValidation.error("TestRail URL, email, and API key are required for a sync test")
        }

        // The typed mappings win. A blank form value uses the saved JSON.
        val mappingsJson = testrailMappingsJson.ifBlank { this.testrailMappingsJson }
        if (mappingsJson.isBlank()) {
            return FormValidation.error("Job mappings JSON is required")
        }

        // Validate mappings JSON is parseable
        try {
            // The mappings are parsed as a generic List to check their shape only. A JSON object
            // at the top level makes Gson throw, and that is shown as "Invalid mappings JSON".
            val mappings = Gson().fromJson(mappingsJson, List::class.java)
            // "[]" returns a warning here, before any network request is made.
            if (mappings == null || mappings.isEmpty()) {
                return FormValidation.warning("Mappings JSON is empty — no jobs will be synced")
            }
        } catch (e: Exception) {
            return FormValidation.error("Invalid mappings JSON: ${e.message}")
        }

        // Test connection by fetching projects list
        val authHeader = "Basic " + Base64.getEncoder().encodeToString("$email:$apiKey".toByteArray(Charsets.UTF_8))

        // A one-off client with 10-second timeouts, released in the finally block.
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        // A successful project listing is taken as proof that the URL and credentials work.
        val request = Request.Builder()
            .url("$baseUrl/index.php?/api/v2/get_projects")
            .header("Authorization", authHeader)
            .header("Content-Type", "application/json")
            .get()
            .build()

        return try {
            httpClient.newCall(request).execute().use { response ->
                when {
                    response.isSuccessful -> FormValidation.ok(
                        "TestRail reachable and credentials valid. Sync will run after the next matching build completes."
                    )
                    response.code in 400..499 -> FormValidation.error(
                        "TestRail authentication failed (HTTP ${response.code}). Check email and API key."
                    )
                    else -> FormValidation.warning(
                        "TestRail returned HTTP ${response.code}. Check the base URL."
                    )
                }
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "TestRail sync test failed", e)
            FormValidation.error("TestRail connection failed: ${e.message}")
        } finally {
            httpClient.dispatcher.executorService.shutdown()
            httpClient.connectionPool.evictAll()
        }
    }

    /**
     * Checks the AI key by sending a tiny prompt through the chosen provider's API. Provider,
     * model and key fall back to saved values when blank.
     */
    @POST
    fun doTestAiConnection(
        @QueryParameter("aiProvider") aiProvider: String,
        @QueryParameter("aiModel") aiModel: String,
        @QueryParameter("aiApiKey") aiApiKey: String
    ): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        val provider = aiProvider.ifBlank { this.aiProvider }
        val model = aiModel.ifBlank { this.aiModel }
        // The key is unwrapped through Secret, as the other credentials are.
        val apiKey = Secret.toString(Secret.fromString(aiApiKey)).ifBlank { getAiApiKeyValue() }

        if (provider.isBlank()) {
            return FormValidation.error("Please select an AI provider")
        }
        if (model.isBlank()) {
            return FormValidation.error("Please select a model")
        }
        if (apiKey.isBlank()) {
            return FormValidation.error("Please provide an API key")
        }

        // The read timeout is longer than the connectors' 10 seconds, because a model reply can
        // take longer than a plain REST call.
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        return try {
            // Matching is case-insensitive. Both "google" and "gemini" select the Google request,
            // and any other value is reported as unsupported.
            when (provider.lowercase()) {
                "openai" -> testOpenAi(httpClient, model, apiKey)
                "anthropic" -> testAnthropic(httpClient, model, apiKey)
                "google", "gemini" -> testGoogle(httpClient, model, apiKey)
                else -> FormValidation.error("Unsupported provider: $provider")
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "AI connection test failed", e)
            FormValidation.error("Connection failed: ${e.message}")
        } finally {
            httpClient.dispatcher.executorService.shutdown()
            httpClient.connectionPool.evictAll()
        }
    }

    /**
     * Sends a chat completion capped at 5 tokens. The buildbutler.openai.url system property can
     * redirect the base URL, for example to a local mock server.
     */
    private fun testOpenAi(client: OkHttpClient, model: String, apiKey: String): FormValidation {
        // The model string is placed into the JSON body as it is.
        val body = """{"model":"$model","messages":[{"role":"user","content":"Say OK"}],"max_tokens":5}"""
        val request = Request.Builder()
            .url("${System.getProperty("buildbutler.openai.url", "https://api.openai.com")}/v1/chat/completions")
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()

        // Returning from inside use() still closes the response.
        client.newCall(request).execute().use { response ->
            return when {
                response.isSuccessful -> FormValidation.ok("OpenAI connection successful! Model: $model")
                // 401 to 403 are reported as key problems. Any other failure shows up to 200
                // characters of the response body.
                response.code in 401..403 -> FormValidation.error("Authentication failed (HTTP ${response.code}). Check your API key.")
                else -> FormValidation.error("OpenAI returned HTTP ${response.code}: ${response.body?.string()?.take(200) ?: ""}")
            }
        }
    }

    /**
     * Sends a messages request capped at 5 tokens, with the key in the x-api-key header. The
     * buildbutler.anthropic.url property can override the base URL.
     */
    private fun testAnthropic(client: OkHttpClient, model: String, apiKey: String): FormValidation {
        val body = """{"model":"$model","max_tokens":5,"messages":[{"role":"user","content":"Say OK"}]}"""
        val request = Request.Builder()
            .url("${System.getProperty("buildbutler.anthropic.url", "https://api.anthropic.com")}/v1/messages")
            .header("x-api-key", apiKey)
            .header("anthropic-version", "2023-06-01")
            .header("Content-Type", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()

        client.newCall(request).execute().use { response ->
            return when {
                response.isSuccessful -> FormValidation.ok("Anthropic connection successful! Model: $model")
                response.code in 401..403 -> FormValidation.error("Authentication failed (HTTP ${response.code}). Check your API key.")
                else -> FormValidation.error("Anthropic returned HTTP ${response.code}: ${response.body?.string()?.take(200) ?: ""}")
            }
        }
    }

    /**
     * Calls generateContent for the model with a 5-token output cap. The key travels as a query
     * parameter, and buildbutler.google.url can override the host.
     */
    private fun testGoogle(client: OkHttpClient, model: String, apiKey: String): FormValidation {
        val body = """{"contents":[{"parts":[{"text":"Say OK"}]}],"generationConfig":{"maxOutputTokens":5}}"""
        val url = "${System.getProperty("buildbutler.google.url", "https://generativelanguage.googleapis.com")}/v1beta/models/$model:generateContent?key=$apiKey"
        val request = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()

        client.newCall(request).execute().use { response ->
            return when {
                response.isSuccessful -> FormValidation.ok("Google AI connection successful! Model: $model")
                response.code in 401..403 -> FormValidation.error("Authentication failed (HTTP ${response.code}). Check your API key.")
                else -> FormValidation.error("Google AI returned HTTP ${response.code}: ${response.body?.string()?.take(200) ?: ""}")
            }
        }
    }

    /**
     * The empty value for the placeholder keeps the selection blank, and doTestAiConnection
     * rejects a blank provider.
     */
    fun doFillAiProviderItems(): ListBoxModel {
        val items = ListBoxModel()
        items.add("-- Select Provider --", "")
        items.add("OpenAI", "openai")
        items.add("Anthropic", "anthropic")
        items.add("Google Gemini", "google")
        return items
    }

    /**
     * Fills the model list for the chosen provider from AI_MODELS, showing the display label and
     * storing the model id.
     */
    fun doFillAiModelItems(@QueryParameter("aiProvider") aiProvider: String?): ListBoxModel {
        val items = ListBoxModel()
        // A null provider, or one with no entry such as "gemini", gets an empty list, so only the
        // placeholder is offered.
        val models = AI_MODELS[aiProvider] ?: emptyList()
        if (models.isEmpty()) {
            items.add("-- Select a provider first --", "")
        } else {
            models.forEach { (id, label) -> items.add(label, id) }
        }
        return items
    }

    /**
     * Provider and model are always overwritten. A null or blank apiKey keeps the existing key,
     * and the result is saved immediately.
     */
    fun updateAiSettings(provider: String, model: String, apiKey: String?) {
        aiProvider = provider
        aiModel = model
        if (!apiKey.isNullOrBlank()) {
            aiApiKey = Secret.fromString(apiKey)
        }
        save()
    }

    /**
     * Replaces the TestRail mappings as they are, with no parsing, and saves.
     */
    fun updateTestrailMappings(json: String) {
        testrailMappingsJson = json
        save()
    }

    /**
     * This is the only writer of almMappingsJson, which doTestAlmSync reads for its rules.
     */
    fun updateAlmMappings(json: String) {
        almMappingsJson = json
        save()
    }

    /**
     * Clears provider, model and key and saves. aiProviderEnabled is left as it is.
     */
    fun resetAiSettings() {
        aiProvider = ""
        aiModel = ""
        aiApiKey = Secret.fromString("")
        save()
    }

    /**
     * Checks only the scheme prefix. A blank value is a warning, not an error, so the form can
     * still be saved without a database.
     */
    fun doCheckDatabaseUrl(@QueryParameter value: String): FormValidation {
        if (value.isBlank()) {
            return FormValidation.warning("Database URL is required for the plugin to store data")
        }
        return try {
            val trimmed = value.trim()
            if (trimmed.startsWith("postgresql://") || trimmed.startsWith("jdbc:postgresql://")) {
                FormValidation.ok()
            } else {
                FormValidation.error("URL must start with postgresql:// or jdbc:postgresql://")
            }
        } catch (e: Exception) {
            FormValidation.error("Invalid URL format: ${e.message}")
        }
    }

    /**
     * Blank is allowed. Any space is flagged here, matching configure(), which strips spaces on
     * save.
     */
    fun doCheckJenkinsLabel(@QueryParameter value: String): FormValidation {
        if (value.isBlank()) return FormValidation.ok()
        if (value.contains(' ')) {
            return FormValidation.error("Label cannot contain spaces. Use hyphens or underscores instead (e.g. 'eu-cluster').")
        }
        return FormValidation.ok()
    }

    /**
     * Blank is an error, and the message suggests "*" for all jobs.
     */
    fun doCheckJobPatterns(@QueryParameter value: String): FormValidation {
        if (value.isBlank()) return FormValidation.error("Job patterns cannot be empty. Use * for all jobs.")
        return validatePattern(value)
    }

    /**
     * Blank means nothing is excluded, so it is valid.
     */
    fun doCheckExcludeJobPatterns(@QueryParameter value: String): FormValidation {
        if (value.isBlank()) return FormValidation.ok()
        return validatePattern(value)
    }

    /**
     * Tells glob patterns from regexes. Input with * or ? and no regex metacharacters is accepted
     * as a glob without compiling; anything else must compile as a Kotlin Regex.
     */
    private fun validatePattern(value: String): FormValidation {
        val hasGlobChars = value.contains('*') || value.contains('?')
        // The characters ^ $ ( ) | + \ [ ] { } mark the input as a regex. Note that . is not among
        // them.
        val hasRegexChars = value.any { it in "^\$()|+\\[]{}" }
        // Example: "deploy-*" is accepted as a glob, while "app(*" has a parenthesis, so it is
        // compiled, fails, and is reported as invalid.
        if (hasGlobChars && !hasRegexChars) return FormValidation.ok()
        return try {
            // Only compiling matters here, so the Regex result is discarded.
            Regex(value)
            FormValidation.ok()
        } catch (e: Exception) {
            FormValidation.error("Invalid pattern: ${e.message}")
        }
    }

    /**
     * Uses binary units with one decimal place, for example 1536 gives "1.5 KB" and 3221225472
     * gives "3.0 GB". The decimal separator follows the default locale.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${"%.1f".format(bytes / 1024.0)} KB"
        bytes < 1024 * 1024 * 1024 -> "${"%.1f".format(bytes / (1024.0 * 1024))} MB"
        else -> "${"%.1f".format(bytes / (1024.0 * 1024 * 1024))} GB"
    }

    /**
     * Shared constants, the logger, the model list and the lookup for the active instance.
     */
    companion object {
        /**
         * Builds one success line. Example: key "DEFAULT/MyProject", 7/2/1, defects [12, 13] gives
         * "DEFAULT/MyProject: 7 passed, 2 failed, 1 skipped | Defects created: 12, 13. Test set:
         * <url>".
         */
        internal fun formatSuccess(passed: Int, failed: Int, skipped: Int, r: ProjResult): String {
            val defectLine = if (r.defects.isNotEmpty()) " | Defects created: ${r.defects.joinToString(", ")}" else ""
            val defectErrLine = if (r.defectErrors.isNotEmpty()) " | Defect errors: ${r.defectErrors.joinToString("; ")}" else ""
            return "${r.key}: $passed passed, $failed failed, $skipped skipped$defectLine$defectErrLine. Test set: ${r.url}"
        }

        /** Default TestRail mapping template. */
        val DEFAULT_TESTRAIL_MAPPINGS: String = """[
  {
    "jobPattern": "*",
    "project": "My Project",
    "testPath": "Automated/{jobName}",
    "testRun": "{jobName} #{buildNumber}",
    "closeRun": false
  }
]"""

        /** Default ALM mapping JSON. */
        val DEFAULT_ALM_MAPPINGS: String = """[
  {
    "jobPattern": "*",
    "domain": "DEFAULT",
    "project": "MyProject",
    "testPlanDirectory": "Subject\\Automated",
    "testLabDirectory": "Root\\Automated\\${'$'}JOB_NAME",
    "testSet": "${'$'}JOB_NAME #${'$'}BUILD_NUMBER"
  }
]"""

        /** Default ALM mappings XML. */
        val DEFAULT_ALM_MAPPINGS_XML: String = """<mappings>
    <url url="">
        <domain name="DEFAULT">
            <project name="">
                <!--
                  Two ways to define a mapping:

                  1. Label-only (recommended): omit alm_field — Build Butler will look up the
                     physical ALM field name from ALM's customization API by matching the label
                     against ALM's own field display names at sync time.

                     <mapping label="Tester" default_value=""/>

                  2. Explicit field name (backwards compatible): specify the ALM physical field
                     name directly (e.g. TS_USER_01). No API lookup is performed.

                     <mapping alm_field="TS_USER_01" label="test user 1" default_value=""/>
                -->
                <mapping label="Tester" default_value=""/>
                <mapping label="Test Reviewer" default_value=""/>
            </project>
        </domain>
    </url>
</mappings>"""

        /** Default queue alert rules JSON. */
        val DEFAULT_QUEUE_ALERT_RULES: String = """[
  {
    "id": "high-queue",
    "mode": "global",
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

        /**
         * Connection-test failures are logged at FINE and data-changing failures at WARNING, so
         * routine test noise stays out of default logs.
         */
        private val LOGGER = Logger.getLogger(BuildButlerLocalConfiguration::class.java.name)

        /**
         * Maps each provider key to pairs of model id and display label. The keys must match the
         * values from doFillAiProviderItems for the model drop-down to fill.
         */
        private val AI_MODELS: Map<String, List<Pair<String, String>>> = mapOf(
            "openai" to listOf(
                "gpt-4.1" to "GPT-4.1",
                "gpt-4.1-mini" to "GPT-4.1 Mini",
                "gpt-4.1-nano" to "GPT-4.1 Nano",
                "gpt-4o" to "GPT-4o",
                "gpt-4o-mini" to "GPT-4o Mini",
                "o3" to "o3",
                "o3-mini" to "o3 Mini"
            ),
            "anthropic" to listOf(
                "claude-opus-4-6" to "Claude Opus 4.6",
                "claude-sonnet-4-6" to "Claude Sonnet 4.6",
                "claude-haiku-4-5-20251001" to "Claude Haiku 4.5"
            ),
            "google" to listOf(
                "gemini-2.5-flash" to "Gemini 2.5 Flash",
                "gemini-2.5-pro" to "Gemini 2.5 Pro",
                "gemini-3-flash-preview" to "Gemini 3 Flash (Preview)"
            )
        )

        /**
         * Volatile so that the unsynchronized first read in get() sees an instance fully published
         * by another thread.
         */
        @Volatile
        private var cachedInstance: BuildButlerLocalConfiguration? = null

        /**
         * Returns the registered extension if available, otherwise loads from disk.
         */
        @JvmStatic
        fun get(): BuildButlerLocalConfiguration {
            // The normal path returns the instance Jenkins registered in the extension list.
            GlobalConfiguration.all().get(BuildButlerLocalConfiguration::class.java)?.let { return it }

            // Fall back to looking up the extension by its class name
            try {
                // The second lookup uses the class named in getId(). A missing class is ignored
                // and the code falls through.
                val extClass = Class.forName("io.jenkins.plugins.buildbutler.BuildButlerConfigExtension")
                @Suppress("UNCHECKED_CAST")
                GlobalConfiguration.all().get(extClass as Class<BuildButlerLocalConfiguration>)?.let { return it }
            } catch (_: ClassNotFoundException) { }

            // Double-checked locking creates at most one fallback instance, even when several
            // threads find no registered extension.
            return cachedInstance ?: synchronized(this) {
                cachedInstance ?: BuildButlerLocalConfiguration().also {
                    // The constructor has already loaded once, and this reads the settings file
                    // from disk again before the instance is cached.
                    it.load()
                    cachedInstance = it
                    LOGGER.info("Build Butler Local: loaded config from disk (fallback mode)")
                }
            }
        }
    }
}
