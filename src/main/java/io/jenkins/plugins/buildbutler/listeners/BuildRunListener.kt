/*
 * Records each finished Jenkins build in a local database and keeps snapshots of agents and the
 * build queue. onCompleted first passes a series of gates: the enabled flag, the license, the
 * include and exclude job patterns, and database initialization. It then creates one random build
 * id that ties together the build row, test suites and cases, pipeline stages, flaky-test scoring,
 * external test syncs and notifications. Each of those steps sits in its own try block, so a
 * failure in one does not stop the ones after it. onStarted and onFinalized refresh the agent and
 * queue snapshots, the latter through a single daemon scheduler after a three-second delay.
 * Companion helpers mask secrets in parameters and logs, match job names by glob or regex under a
 * one-second limit, and map results to status strings.
 */
package io.jenkins.plugins.buildbutler.listeners

import com.google.gson.Gson

import hudson.EnvVars
import hudson.model.ParametersAction
import hudson.model.Result
import hudson.model.Run
import hudson.model.TaskListener
import hudson.model.listeners.RunListener

import io.jenkins.plugins.buildbutler.alm.AlmSyncer
import io.jenkins.plugins.buildbutler.collectors.ChangeSetCollector
import io.jenkins.plugins.buildbutler.collectors.NodeInfoCollector
import io.jenkins.plugins.buildbutler.collectors.PipelineStageCollector
import io.jenkins.plugins.buildbutler.collectors.QueueCollector
import io.jenkins.plugins.buildbutler.collectors.TestDataCollector
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import io.jenkins.plugins.buildbutler.db.repositories.BuildRepository
import io.jenkins.plugins.buildbutler.db.repositories.PipelineRepository
import io.jenkins.plugins.buildbutler.db.repositories.TestRepository
import io.jenkins.plugins.buildbutler.license.LicenseManager
import io.jenkins.plugins.buildbutler.notifications.NotificationTrigger
import io.jenkins.plugins.buildbutler.storage.S3StorageClient
import io.jenkins.plugins.buildbutler.testrail.TestRailSyncer

import java.time.Instant
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.logging.Level
import java.util.logging.Logger

import jenkins.model.Jenkins

/**
 * Jenkins lifecycle listener that intercepts build events for Build Butler Local.
 *
 * Captures build data into the local database:
 * - Build details, test results, pipeline stages, changesets, queue/node snapshots
 */
open class BuildRunListener : RunListener<Run<*, *>>() {

    companion object {
        internal val LOGGER = Logger.getLogger(BuildRunListener::class.java.name)

        internal const val FLAKY_WINDOW_DAYS = 30

        /**
         * Lowercase substrings checked against parameter names by containment, so any name that
         * merely includes one is masked: "GIT_AUTHOR" lowercases to "git_author", which contains
         * "auth".
         */
        private val SENSITIVE_KEYWORDS = setOf(
            "password", "passwd", "pwd",
            "secret", "token",
            "apikey", "api_key", "api-key",
            "credential", "auth",
            "private_key", "privatekey",
            "ssh_key",
            "access_key", "secret_key",
            "client_secret"
        )

        /**
         * Checks if a build parameter name contains any known sensitive keyword.
         */
        private fun isSensitiveParameterName(name: String): Boolean {
            // Lowercasing makes the check case-insensitive against the all-lowercase keywords, so
            // "DB_Password" becomes "db_password" and matches "password".
            val lower = name.lowercase()
            return SENSITIVE_KEYWORDS.any { lower.contains(it) }
        }

        /**
         * Applied in list order by sanitizeBuildLog, and each pattern replaces its whole match
         * with MASK. The key name goes too: "token=abc" becomes "***MASKED***", not
         * "token=***MASKED***", and an Authorization header loses its "Authorization:" prefix as
         * well.
         */
        private val LOG_SANITIZE_PATTERNS = listOf(
            // KEY=value or KEY: value patterns (password, token, secret, etc.)
            Regex("""(?i)(password|passwd|pwd|secret|token|apikey|api[_-]?key|credential|private[_-]?key|access[_-]?key|client[_-]?secret)\s*[=:]\s*\S+"""),
            // Authorization: Bearer/Basic header values
            Regex("""(?i)(Authorization\s*:\s*)(Bearer|Basic|Token)\s+\S+"""),
            // AWS access key IDs
            Regex("""(?:AKIA|ASIA)[A-Z0-9]{16}"""),
            // PEM private keys
            Regex("""-----BEGIN\s+(RSA\s+)?PRIVATE\s+KEY-----[\s\S]*?-----END\s+(RSA\s+)?PRIVATE\s+KEY-----"""),
            // Environment variables commonly holding secrets
            Regex("""(?i)(AWS_SECRET_ACCESS_KEY|AWS_SESSION_TOKEN|GH_TOKEN|GITHUB_TOKEN|DOCKER_PASSWORD|NPM_TOKEN)\s*=\s*\S+""")
        )

        /**
         * Shared by log sanitizing and by parameter masking in getSanitizedBuildParameters, so
         * both show the same marker.
         */
        private const val MASK = "***MASKED***"

        /**
         * Redacts sensitive patterns from build log content before persistence.
         */
        fun sanitizeBuildLog(logContent: String): String {
            var sanitized = logContent
            // Each pass runs on the previous pass's output. A later pattern therefore only sees
            // text that earlier patterns left unmasked.
            for (pattern in LOG_SANITIZE_PATTERNS) {
                sanitized = pattern.replace(sanitized, MASK)
            }
            return sanitized
        }

        /**
         * Converts a glob pattern to a Java regex string.
         */
        private fun globToRegex(glob: String): String {
            // The pattern is anchored at both ends, so the whole job name must match rather than
            // any substring of it.
            val sb = StringBuilder("^")
            var i = 0
            while (i < glob.length) {
                val ch = glob[i]
                when {
                    ch == '*' -> {
                        if (i + 1 < glob.length && glob[i + 1] == '*') {
                            sb.append(".*")
                            i++
                        } else {
                            sb.append("[^/]*")
                        }
                    }
                    // '?' stands for exactly one character other than '/'.
                    ch == '?' -> sb.append("[^/]")
                    // Regex metacharacters are escaped so they match literally; "app.v2" becomes
                    // "^app\.v2$", where the dot no longer matches any character.
                    ch == '.' || ch == '(' || ch == ')' || ch == '+' ||
                        ch == '^' || ch == '$' || ch == '{' || ch == '}' ||
                        ch == '[' || ch == ']' || ch == '|' || ch == '\\' ->
                        sb.append('\\').append(ch)
                    else -> sb.append(ch)
                }
                i++
            }
            sb.append("\$")
            return sb.toString()
        }

        /**
         * Determines if a pattern string should be treated as a glob or a regex.
         */
        private fun isGlobPattern(pattern: String): Boolean {
            // The catch-all ".*" goes through as a regex. Converted as a glob it would become
            // "^\.[^/]*$" and match only names starting with a dot.
            if (pattern == ".*") return false
            // Without '*' or '?' the text is used as a regex as-is, so a plain name such as
            // "deploy" matches only the job named exactly "deploy", since Regex.matches needs a
            // full match.
            if (!pattern.contains('*') && !pattern.contains('?')) return false
            // Any of these characters marks the pattern as a regex: "build-(a|b)*" stays a regex,
            // while "release-*" is converted as a glob.
            val regexIndicators = setOf('^', '$', '(', ')', '|', '+', '\\', '[', ']', '{', '}')
            return regexIndicators.none { pattern.contains(it) }
        }

        /**
         * Matches a job name against a pattern, supporting both glob and regex syntax.
         * An invalid or too slow pattern answers [onError]: true for an include pattern, false for an exclude pattern,
         * so that the job is included either way.
         */
        fun matchesJobPattern(jobName: String, pattern: String, onError: Boolean = true): Boolean {
            val resolvedPattern = if (isGlobPattern(pattern)) globToRegex(pattern) else pattern
            // A fresh single-thread executor is built on every call, with a daemon thread so a
            // match still running cannot hold the JVM open; the finally block always discards it.
            val executor = Executors.newSingleThreadExecutor { r ->
                Thread(r, "buildbutler-local-regex").apply { isDaemon = true }
            }
            return try {
                // Compiling the Regex inside the task means an invalid pattern fails in the worker
                // and reaches the caller as an exception from get, handled by the generic catch
                // below.
                val future = FutureTask(Callable {
                    Regex(resolvedPattern).matches(jobName)
                })
                executor.execute(future)
                // Blocks the calling listener thread for at most one second while waiting for the
                // match result.
                future.get(1, TimeUnit.SECONDS)
            } catch (e: TimeoutException) {
                LOGGER.warning("[Build Butler Local] Job pattern timed out after 1s -- pattern may be too complex, including job by default")
                onError
            } catch (e: Exception) {
                LOGGER.log(Level.WARNING, "[Build Butler Local] Invalid job pattern, including job by default", e)
                onError
            } finally {
                // shutdownNow interrupts the worker and drops the executor on success, timeout and
                // error alike.
                executor.shutdownNow()
            }
        }

        /**
         * Maps a Jenkins Result to our status string.
         */
        private fun mapStatus(result: Result?): String {
            // Checked by equality in order. A null result and any result not listed, including
            // Result.NOT_BUILT, fall through to "NOT_BUILT".
            return when {
                result == Result.SUCCESS -> "SUCCESS"
                result == Result.FAILURE -> "FAILURE"
                result == Result.UNSTABLE -> "UNSTABLE"
                result == Result.ABORTED -> "ABORTED"
                else -> "NOT_BUILT"
            }
        }

        private fun formatTimestamp(millis: Long): String {
            // Produces an ISO-8601 UTC instant string ending in "Z", the form used for both
            // startedAt and completedAt.
            return Instant.ofEpochMilli(millis).toString()
        }
    }

    /**
     * One daemon scheduler per listener instance carries all the delayed snapshots from
     * onFinalized, running them one at a time; shutdown stops it.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "buildbutler-local-agent-snapshot").apply { isDaemon = true }
    }

    /**
     * The collectors are created once per listener and reused for every build this instance
     * handles.
     */
    private val testCollector = TestDataCollector()
    private val stageCollector = PipelineStageCollector()
    private val changeSetCollector = ChangeSetCollector()
    private val queueCollector = QueueCollector()
    private val nodeInfoCollector = NodeInfoCollector()

    /**
     * Used both for build-completion notifications and for queue-depth alerts raised from
     * sendAgentSnapshot.
     */
    internal val notificationTrigger = NotificationTrigger()

    /**
     * Volatile so the unlocked fast-path read in getS3Client sees a client fully published by
     * another thread.
     */
    @Volatile
    private var s3Client: S3StorageClient? = null
    private val s3Lock = Any()

    private fun getS3Client(): S3StorageClient? {
        // Fast path: once a client is cached, callers return it without taking the lock.
        s3Client?.let { return it }
        synchronized(s3Lock) {
            // Checked again under the lock so that concurrent first callers create at most one
            // client.
            s3Client?.let { return it }
            val config = BuildButlerLocalConfiguration.get()
            val endpoint = config.s3EndpointUrl
            val bucket = config.s3BucketName
            val accessKey = config.getS3AccessKeyIdValue()
            val secretKey = config.getS3SecretAccessKeyValue()
            // All four settings must be non-blank. Otherwise null is returned and nothing is
            // cached, so the configuration is read again on the next call.
            if (endpoint.isNotBlank() && bucket.isNotBlank() && accessKey.isNotBlank() && secretKey.isNotBlank()) {
                // A blank region falls back to "us-east-1"; the path prefix is passed through even
                // when blank.
                val region = config.s3Region.ifBlank { "us-east-1" }
                val prefix = config.s3PathPrefix
                val client = S3StorageClient(endpoint, bucket, accessKey, secretKey, region, prefix)
                // Once cached, this client is kept, and later configuration changes are not
                // applied by this listener instance.
                s3Client = client
                return client
            }
            LOGGER.fine("[Build Butler Local] S3 not configured, skipping log upload")
            return null
        }
    }

    // ========================================================================
    // Agent Activity -- sent on build start/end
    // ========================================================================

    /**
     * Fires when any build starts -- send a fresh agent snapshot so the dashboard
     * shows the correct busy state during the build.
     */
    override fun onStarted(run: Run<*, *>, listener: TaskListener) {
        // Same enabled and database gates as onCompleted, but without the license check.
        val config = BuildButlerLocalConfiguration.get()
        if (!config.enabled) return
        if (!DatabaseManager.isInitialized()) return
        try {
            // Throwable is caught so that even an Error from snapshotting cannot disturb the build
            // start; it is logged only at FINE.
            sendAgentSnapshot()
        } catch (e: Throwable) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Error sending agent snapshot on build start", e)
        }
    }

    /**
     * Fires after a build is fully finalized. Schedules a delayed agent snapshot (3 seconds)
     * to allow Jenkins to update executor status after build completion.
     */
    override fun onFinalized(run: Run<*, *>) {
        val config = BuildButlerLocalConfiguration.get()
        if (!config.enabled) return
        if (!DatabaseManager.isInitialized()) return
        // The task catches its own throwables, since anything escaping a scheduled task would only
        // be held in the returned future, which is dropped here.
        scheduler.schedule({
            try {
                sendAgentSnapshot()
            } catch (e: Throwable) {
                LOGGER.log(Level.FINE, "[Build Butler Local] Error sending agent snapshot on build finalized", e)
            }
        }, 3, TimeUnit.SECONDS)
    }

    // ========================================================================
    // Build Completion
    // ========================================================================

    /**
     * Fires when any build completes on this Jenkins instance.
     * Collects build metadata and persists to the local database.
     */
    override fun onCompleted(run: Run<*, *>, listener: TaskListener) {
        // The configuration is read once and used for every step below, so all steps of one build
        // see the same settings.
        val config = BuildButlerLocalConfiguration.get()

        // Gate: plugin must be enabled
        if (!config.enabled) return

        // Gate: license must be valid
        if (!LicenseManager.isValid()) return

        // fullName includes any folder path, such as "team/app/main", which is why a single glob
        // star and a double star give different matches.
        val jobName = run.parent.fullName

        // Gate: job must match pattern
        if (!matchesJobPattern(jobName, config.jobPatterns)) return

        // Gate: job must not match exclude pattern
        if (config.excludeJobPatterns.isNotBlank() && matchesJobPattern(jobName, config.excludeJobPatterns, onError = false)) return

        // Gather build metadata
        val env: EnvVars? = try {
            // Failure here is tolerated: env stays null and branch and commitSha become null
            // below.
            run.getEnvironment(listener)
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Could not get environment for ${run.fullDisplayName}", e)
            null
        }

        val status = mapStatus(run.result)
        // Missing variables give null for both branch and commit.
        val branch: String? = env?.get("BRANCH_NAME")
        val commitSha: String? = env?.get("GIT_COMMIT")
        // rootUrl is null when no Jenkins URL is configured, and "unknown" is then stored as the
        // instance id.
        val jenkinsInstanceId = Jenkins.get().rootUrl ?: "unknown"
        // A blank label is stored as null rather than as an empty string.
        val jenkinsLabel = config.jenkinsLabel.ifBlank { null }

        // Collect test cases once (shared by both TestRail and ALM syncing)
        val allTestCases = try {
            // Cases from all suites are flattened into one list. On failure it is empty, which
            // also skips both the TestRail and ALM syncs.
            testCollector.collect(run).flatMap { it.testCases }
        } catch (e: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error collecting test cases for ${run.fullDisplayName}", e)
            emptyList()
        }

        // Check if database is initialized
        if (!DatabaseManager.isInitialized()) return

        // One id links the build row, suites, cases, stages, syncs and notifications. It exists
        // before the insert, so later steps still receive it even when the insert throws.
        val buildId = UUID.randomUUID().toString()

        // If anything throws, catch and log -- NEVER affect the build
        try {
            // Change sets and sanitized build parameters
            val changeSets = changeSetCollector.collect(run)
            val changeSetJson = if (changeSets.isNotEmpty()) {
                val gson = Gson()
                gson.toJson(changeSets.map { cs ->
                    mapOf(
                        "commitId" to cs.commitId,
                        "author" to cs.author,
                        "message" to cs.message,
                        "timestamp" to cs.timestamp,
                        "affectedPaths" to cs.affectedPaths
                    )
                })
            } else null

            // Values are masked before serialization. This gives null when the run has no
            // ParametersAction or reading it throws, and the parameters column then gets null.
            val params = getSanitizedBuildParameters(run)
            val buildParametersJson = params?.let { Gson().toJson(it) }

            BuildRepository.insertBuild(
                id = buildId,
                jobName = jobName,
                buildNumber = run.number,
                status = status,
                duration = run.duration.toInt(),
                startedAt = formatTimestamp(run.startTimeInMillis),
                completedAt = formatTimestamp(run.startTimeInMillis + run.duration),
                branch = branch,
                commitSha = commitSha,
                parameters = buildParametersJson,
                jenkinsInstanceId = jenkinsInstanceId,
                jenkinsLabel = jenkinsLabel
            )
        } catch (e: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error inserting build data for ${run.fullDisplayName}", e)
        }

        // Trigger TestRail sync on build completion
        try {
            // Sync runs only when there is at least one test case and TestRail is enabled.
            if (allTestCases.isNotEmpty() && config.testrailEnabled) {
                TestRailSyncer.triggerSync(
                    buildId = buildId,
                    jobName = jobName,
                    buildNumber = run.number,
                    branch = branch,
                    testCases = allTestCases,
                    config = config
                )
            }
        } catch (e: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error triggering TestRail sync for ${run.fullDisplayName}", e)
        }

        // Trigger ALM sync on build completion
        try {
            // The same test-case list gates ALM; the two syncs are independent, and either may run
            // without the other.
            if (allTestCases.isNotEmpty() && config.almEnabled) {
                AlmSyncer.triggerSync(
                    buildId = buildId,
                    jobFullName = jobName,
                    buildNumber = run.number,
                    branch = branch,
                    testCases = allTestCases,
                    config = config
                )
            }
        } catch (e: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error triggering ALM sync for ${run.fullDisplayName}", e)
        }

        // Insert test data
        try {
            // Collected again rather than reusing allTestCases, because the insert needs per-suite
            // names and counts. Each suite gets its own id, which its cases reference along with
            // the build id.
            val testSuites = testCollector.collect(run)
            for (suite in testSuites) {
                val suiteId = UUID.randomUUID().toString()
                TestRepository.insertTestSuite(
                    id = suiteId,
                    buildId = buildId,
                    name = suite.name,
                    totalCount = suite.totalCount,
                    passCount = suite.passCount,
                    failCount = suite.failCount,
                    skipCount = suite.skipCount,
                    duration = suite.duration
                )
                // A suite with no cases is still stored with its counts, but no case insert is
                // made.
                if (suite.testCases.isNotEmpty()) {
                    TestRepository.insertTestCases(
                        suiteId = suiteId,
                        buildId = buildId,
                        cases = suite.testCases.map { tc ->
                            mapOf(
                                "id" to UUID.randomUUID().toString(),
                                "className" to tc.className,
                                "testName" to tc.testName,
                                "status" to tc.status,
                                "duration" to tc.duration,
                                "errorMessage" to tc.errorMessage,
                                "stackTrace" to tc.stackTrace
                            )
                        }
                    )
                }
            }
        } catch (e: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error inserting test data for ${run.fullDisplayName}", e)
        }

        // Insert pipeline stages
        try {
            // Each stage gets a fresh random id, while parentStageId is passed through from the
            // collector unchanged.
            val stages = stageCollector.collect(run)
            if (stages.isNotEmpty()) {
                PipelineRepository.insertStages(
                    buildId = buildId,
                    stages = stages.map { s ->
                        mapOf(
                            "id" to UUID.randomUUID().toString(),
                            "stageName" to s.stageName,
                            "stageOrder" to s.stageOrder,
                            "status" to s.status,
                            "duration" to s.duration.toInt(),
                            "parentStageId" to s.parentStageId
                        )
                    }
                )
            }
        } catch (e: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error inserting stage data for ${run.fullDisplayName}", e)
        }

        // Compute flaky tests
        try {
            // Runs after the test data insert step for this build.
            computeFlakyTests(jobName, buildId)
        } catch (e: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error computing flaky tests for ${run.fullDisplayName}", e)
        }

        // Collect console log (single fetch -- captured once and reused for Slack)
        var logContent: String? = null
        if (config.collectBuildLogs) {
            try {
                // getLog returns at most the last 50000 lines, so longer logs are stored from
                // their tail.
                val logLines = run.getLog(50000)
                val rawLog = logLines.joinToString("\n")
                if (rawLog.isNotBlank()) {
                    // The log is sanitized once and the result is kept for the notification step,
                    // so notifications never get the raw text.
                    val sanitizedLog = sanitizeBuildLog(rawLog)
                    logContent = sanitizedLog

                    // The build id, job name, run, sanitized text, raw text and line list are all
                    // handed to one transaction.
                    DatabaseManager.transaction(
                        BuildRunListenerOnCompletedClosure(buildId, jobName, run, sanitizedLog, rawLog, logLines)
                    )

                    LOGGER.info("[Build Butler Local] Console log saved for ${run.fullDisplayName} (${logLines.size} lines)")
                }
            } catch (e: Throwable) {
                LOGGER.log(Level.WARNING, "[Build Butler Local] Error uploading console log for ${run.fullDisplayName}", e)
            }
        }

        // Capture console log for Slack notifications even if collectBuildLogs is off
        // Respect slackConsoleLogLines config -- only fetch lines needed for the snippet
        if (logContent == null && config.slackEnabled && config.slackConsoleLogLines > 0) {
            try {
                // Fetches only the configured number of trailing lines; with slackConsoleLogLines
                // at 20, at most the last 20 lines are read.
                val tail = run.getLog(config.slackConsoleLogLines)
                val raw = tail.joinToString("\n")
                if (raw.isNotBlank()) {
                    logContent = sanitizeBuildLog(raw)
                }
            } catch (e: Throwable) {
                LOGGER.log(Level.FINE, "[Build Butler Local] Error capturing log tail for notifications", e)
            }
        }

        // Trigger configured notifications (errors do not affect the build)
        val jenkinsUrl = Jenkins.get().rootUrl
        try {
            notificationTrigger.onBuildCompleted(
                buildId = buildId,
                jobName = jobName,
                buildNumber = run.number,
                status = status,
                branch = branch,
                logContent = logContent,
                jenkinsUrl = jenkinsUrl
            )
        } catch (e: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error triggering notifications for ${run.fullDisplayName}", e)
        }

        // Logged even when some steps above failed, since each failure was caught and logged on
        // its own.
        LOGGER.info("[Build Butler Local] Completed processing ${run.fullDisplayName} (buildId=$buildId)")
    }

    // ========================================================================
    // Agent Activity Data
    // ========================================================================

    /**
     * Data class for agent activity reporting.
     */
    internal data class AgentInfo(
        val name: String,
        val status: String,
        val currentJob: String?,
        val labels: String?,
        val os: String?,
        val arch: String?,
        val executors: Int
    )

    /**
     * Collects and stores a snapshot of active agents, their assigned jobs, and queue depth.
     */
    private fun sendAgentSnapshot() {
        /**
         * Checked again because this also runs from the scheduler three seconds later, by which
         * time the database may no longer be initialized.
         */
        if (!DatabaseManager.isInitialized()) return

        val jenkins = Jenkins.get()
        val jenkinsInstanceId = jenkins.rootUrl ?: "unknown"
        val jenkinsLabel = BuildButlerLocalConfiguration.get().jenkinsLabel.ifBlank { null }
        val agents = jenkins.computers.map { computer ->
            val node = computer.node
            // The first matching branch wins: a connecting computer is UNKNOWN even if it is also
            // offline, and BUILDING is reported only for online, non-idle computers.
            val status = when {
                computer.isConnecting -> "UNKNOWN"
                computer.isOffline -> "OFFLINE"
                !computer.isIdle -> "BUILDING"
                else -> "ONLINE"
            }

            // The built-in Jenkins controller is reported as "built-in"
            val agentName = if (computer.getDisplayName() == "Jenkins" || computer.getName() == "") {
                "built-in"
            } else {
                computer.getName()
            }

            // Find the busy executor and extract just the job name (strip the long queue path)
            val busyExecutor = computer.executors.firstOrNull { it.isBusy }
                ?: computer.oneOffExecutors.firstOrNull { it.isBusy }
            val jobName = resolveJobName(busyExecutor?.currentExecutable)

            // Collect OS info from system properties
            val os = try { computer.systemProperties?.get("os.name")?.toString() } catch (_: Exception) { null }
            val arch = try { computer.systemProperties?.get("os.arch")?.toString() } catch (_: Exception) { null }

            AgentInfo(
                name = agentName,
                status = status,
                currentJob = jobName,
                labels = node?.labelString,
                os = os,
                arch = arch,
                executors = computer.numExecutors
            )
        }

        // Insert into local database
        DatabaseManager.transaction(
            BuildRunListenerSendAgentSnapshotClosure(agents, jenkinsInstanceId, this, jenkinsLabel)
        )

        // Collect and insert queue snapshot
        val queueItems = queueCollector.collect()
        if (queueItems.isNotEmpty()) {
            DatabaseManager.transaction(BuildRunListenerSendAgentSnapshotClosure2(queueItems, jenkinsInstanceId))
        }

        // Evaluate queue depth alerts
        try {
            val queueDepthByLabel = mutableMapOf<String, Int>()
            for (item in queueItems) {
                // An item with no String label is counted as "unlabeled": items labeled linux,
                // linux and none give {linux=2, unlabeled=1}.
                val label = item["assignedLabel"] as? String ?: "unlabeled"
                queueDepthByLabel[label] = (queueDepthByLabel[label] ?: 0) + 1
            }
            // Receives both the total queue size and the per-label breakdown.
            notificationTrigger.onQueueSnapshot(queueItems.size, queueDepthByLabel)
        } catch (e: Throwable) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Error evaluating queue alerts", e)
        }
    }

    // ========================================================================
    // Flaky Test Detection
    // ========================================================================

    /**
     * Computes flaky test scores for the job based on recent build history.
     */
    private fun computeFlakyTests(jobName: String, buildId: String) {
        // The closure is built from the job name only.
        DatabaseManager.transaction(BuildRunListenerComputeFlakyTestsClosure(jobName))
    }

    // ========================================================================
    // Helpers -- queue duration, parameters, build cause
    // ========================================================================

    private fun getQueueDuration(run: Run<*, *>): Long? {
        return try {
            // Looked up by reflection on the runtime class. A missing method, a failed call or a
            // non-Long result all give null.
            val method = run::class.java.getMethod("getTimeInQueue")
            method.invoke(run) as? Long
        } catch (e: Exception) {
            null
        }
    }

    private fun getSanitizedBuildParameters(run: Run<*, *>): Map<String, String>? {
        return try {
            val paramsAction = run.getAction(ParametersAction::class.java)
            val params = paramsAction?.parameters ?: return null
            // Keyed by parameter name, so duplicate names keep the last value.
            params.associate { param ->
                val safeName = param.name
                // A value is masked when Jenkins flags the parameter as sensitive or when its name
                // holds a keyword. A null value becomes "", so "" can mean either empty or absent.
                val safeValue = if (param.isSensitive || isSensitiveParameterName(safeName)) MASK else param.value?.toString() ?: ""
                safeName to safeValue
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun getBuildCause(run: Run<*, *>): String? {
        return try {
            val causes = run.getCauses()
            // Only the first cause is used. A run with no causes, or a failure while reading them,
            // gives null.
            causes.firstOrNull()?.shortDescription
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Extracts just the job name from a Jenkins executable.
     * Drills through parentExecutable chain and returns "job #build" format.
     */
    private fun resolveJobName(executable: Any?): String? {
        if (executable == null) return null
        return try {
            // Walk up the parentExecutable chain to find the actual Run
            var current: Any = executable
            // At most six levels are walked. An executable nested deeper than that, or one whose
            // chain ends before a Run, falls back to its toString.
            for (i in 0..5) { // max 6 levels deep
                if (current is Run<*, *>) {
                    // Formatted as full job name, then '#', then build number, for example
                    // "folder/job #42".
                    return "${current.getParent().fullName} #${current.number}"
                }
                // An object without getParentExecutable throws here and falls through to the
                // toString fallback below; a null parent breaks the loop to the same result.
                val parentMethod = current.javaClass.getMethod("getParentExecutable")
                val parent = parentMethod.invoke(current) ?: break
                current = parent
            }
            executable.toString()
        } catch (_: Exception) {
            executable.toString()
        }
    }

    /**
     * Shuts down the scheduler on plugin unload to prevent thread leaks.
     */
    fun shutdown() {
        try {
            // shutdownNow also cancels any snapshots still waiting on their three-second delay.
            scheduler.shutdownNow()
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error during scheduler shutdown", e)
        }
        // Close S3 client
        try {
            // Only a client already created by getS3Client is shut down. The field is not cleared
            // afterwards, so the same closed client stays cached.
            s3Client?.shutdown()
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error during S3 client shutdown", e)
        }
    }
}
