package io.jenkins.plugins.buildbutler.listeners

import com.google.gson.Gson

import hudson.model.ParametersAction
import hudson.model.Result
import hudson.model.Run
import hudson.model.TaskListener
import hudson.model.listeners.RunListener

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
import io.jenkins.plugins.buildbutler.notifications.NotificationTrigger
import io.jenkins.plugins.buildbutler.storage.S3StorageClient

import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.logging.Level
import java.util.logging.Logger

import jenkins.model.Jenkins

open class BuildRunListener : RunListener<Run<*, *>>() {

    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "buildbutler-local-agent-snapshot").apply { isDaemon = true }
    }
    private val testCollector = TestDataCollector()
    private val stageCollector = PipelineStageCollector()
    private val changeSetCollector = ChangeSetCollector()
    private val queueCollector = QueueCollector()
    private val nodeInfoCollector = NodeInfoCollector()
    internal val notificationTrigger = NotificationTrigger()

    @Volatile
    private var s3Client: S3StorageClient? = null
    private val s3Lock = Any()

    private fun getS3Client(): S3StorageClient? {
        s3Client?.let { return it }
        synchronized(s3Lock) {
            s3Client?.let { return it }

            val config = BuildButlerLocalConfiguration.get()
            val endpoint = config.s3EndpointUrl
            val bucket = config.s3BucketName
            val accessKey = config.s3AccessKeyIdValue
            val secretKey = config.s3SecretAccessKeyValue

            if (endpoint.isBlank() || bucket.isBlank() || accessKey.isBlank() || secretKey.isBlank()) {
                LOGGER.fine("[Build Butler Local] S3 not configured, skipping log upload")
                return null
            }

            val region = config.s3Region.ifBlank { "us-east-1" }
            val client = S3StorageClient(
                endpoint = endpoint,
                bucketName = bucket,
                accessKeyId = accessKey,
                secretAccessKey = secretKey,
                region = region,
                pathPrefix = config.s3PathPrefix
            )
            s3Client = client
            return client
        }
    }

    override fun onStarted(run: Run<*, *>, listener: TaskListener) {
        val config = BuildButlerLocalConfiguration.get()
        if (!config.enabled) return
        if (!DatabaseManager.isInitialized()) return

        try {
            sendAgentSnapshot()
        } catch (t: Throwable) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Error sending agent snapshot on build start", t)
        }
    }

    override fun onFinalized(run: Run<*, *>) {
        val config = BuildButlerLocalConfiguration.get()
        if (!config.enabled) return
        if (!DatabaseManager.isInitialized()) return

        scheduler.schedule({
            try {
                sendAgentSnapshot()
            } catch (t: Throwable) {
                LOGGER.log(Level.FINE, "[Build Butler Local] Error sending agent snapshot on build finalized", t)
            }
        }, 3, TimeUnit.SECONDS)
    }

    override fun onCompleted(run: Run<*, *>, listener: TaskListener) {
        val config = BuildButlerLocalConfiguration.get()

        // Check if plugin is enabled
        if (!config.enabled) {
            return
        }

        // Check if database is initialized
        if (!DatabaseManager.isInitialized()) {
            return
        }

        // Match job name against configured include-patterns
        val jobName = run.parent.fullName
        if (!matchesJobPattern(jobName, config.jobPatterns)) {
            return
        }

        // Apply exclude-patterns (takes precedence over include)
        if (config.excludeJobPatterns.isNotBlank()) {
            if (matchesJobPattern(jobName, config.excludeJobPatterns)) {
                return
            }
        }

        val buildId = UUID.randomUUID().toString()

        // Collect environment
        val env = try {
            run.getEnvironment(listener)
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Could not get environment for ${run.fullDisplayName}", e)
            null
        }

        // Extract core build fields
        val status = mapStatus(run.result)
        val branch = env?.get("BRANCH_NAME")
        val commitSha = env?.get("GIT_COMMIT")
        val jenkinsInstanceId = Jenkins.get().rootUrl ?: "unknown"

        try {
            // Collect change sets as JSON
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

            // Collect build parameters as JSON (sanitize sensitive values)
            val parametersJson = getSanitizedBuildParameters(run)
                ?.let { Gson().toJson(it) }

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
                parameters = parametersJson,
                jenkinsInstanceId = jenkinsInstanceId
            )
        } catch (t: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error inserting build data for ${run.fullDisplayName}", t)
        }

        // Collect and persist test results
        try {
            val testSuites = testCollector.collect(run)
            for (suite in testSuites) {
                val suiteId = UUID.randomUUID().toString()
                TestRepository.insertTestSuite(
                    id = suiteId,
                    buildId = buildId,
                    suiteName = suite.name,
                    totalCount = suite.totalCount,
                    passCount = suite.passCount,
                    failCount = suite.failCount,
                    skipCount = suite.skipCount,
                    duration = suite.duration
                )
                if (suite.testCases.isNotEmpty()) {
                    val caseMaps = suite.testCases.map { tc ->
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
                    TestRepository.insertTestCases(suiteId, buildId, caseMaps)
                }
            }
        } catch (t: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error inserting test data for ${run.fullDisplayName}", t)
        }

        // Collect and persist pipeline stages
        try {
            val stages = stageCollector.collect(run)
            if (stages.isNotEmpty()) {
                val stageMaps = stages.map { s ->
                    mapOf(
                        "id" to UUID.randomUUID().toString(),
                        "stageName" to s.stageName,
                        "stageOrder" to s.stageOrder,
                        "status" to s.status,
                        "duration" to s.duration.toInt(),
                        "parentStageId" to s.parentStageId
                    )
                }
                PipelineRepository.insertStages(buildId, stageMaps)
            }
        } catch (t: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error inserting stage data for ${run.fullDisplayName}", t)
        }

        // Compute and persist flaky tests
        try {
            computeFlakyTests(jobName, buildId)
        } catch (t: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error computing flaky tests for ${run.fullDisplayName}", t)
        }

        // Collect and persist build log (if enabled)
        var logContent: String? = null
        if (config.collectBuildLogs) {
            try {
                val logLines = run.getLog(50000) // Get up to 50k lines
                val rawLog = logLines.joinToString("\n")
                if (rawLog.isNotBlank()) {
                    val sanitizedLog = sanitizeBuildLog(rawLog)
                    logContent = sanitizedLog

                    // Persist the log
                    DatabaseManager.transaction(
                        BuildRunListenerOnCompletedClosure(buildId, jobName, run, sanitizedLog, rawLog, logLines)
                    )

                    LOGGER.info("[Build Butler Local] Console log saved for ${run.fullDisplayName} (${logLines.size} lines)")
                }
            } catch (t: Throwable) {
                LOGGER.log(Level.WARNING, "[Build Butler Local] Error uploading console log for ${run.fullDisplayName}", t)
            }
        }

        // Evaluate notification rules
        try {
            notificationTrigger.onBuildCompleted(buildId, jobName, run.number, status, branch, logContent)
        } catch (t: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error triggering notifications for ${run.fullDisplayName}", t)
        }

        LOGGER.info("[Build Butler Local] Completed processing ${run.fullDisplayName} (buildId=$buildId)")
    }

    private fun sendAgentSnapshot() {
        if (!DatabaseManager.isInitialized()) return

        val jenkins = Jenkins.get()
        val instanceId = jenkins.rootUrl ?: "unknown"

        val agents = jenkins.computers.map { computer ->
            val node = computer.node

            // Determine status
            val status = when {
                computer.isConnecting -> "UNKNOWN"
                computer.isOffline -> "OFFLINE"
                !computer.isIdle -> "BUILDING"
                else -> "ONLINE"
            }

            // Name, falling back to "built-in" for master/controller nodes
            val displayName: String = if (computer.displayName == "Jenkins" || computer.name == "") {
                "built-in"
            } else {
                computer.name
            }

            // Find busy executor inline
            val busyEx = computer.executors.firstOrNull { it.isBusy }
                ?: computer.oneOffExecutors.firstOrNull { it.isBusy }

            // Walk the executable tree to find the owning job name
            val currentJob: String? = resolveJobName(busyEx?.currentExecutable)

            // OS info
            val os: String? = try {
                computer.systemProperties?.get("os.name")?.toString()
            } catch (e: Exception) {
                null
            }

            val arch: String? = try {
                computer.systemProperties?.get("os.arch")?.toString()
            } catch (e: Exception) {
                null
            }

            AgentInfo(
                name = displayName,
                status = status,
                currentJob = currentJob,
                labels = node?.labelString,
                os = os,
                arch = arch,
                executors = computer.numExecutors
            )
        }

        DatabaseManager.transaction(BuildRunListenerSendAgentSnapshotClosure(agents, instanceId, this))

        // Push queue snapshot to local store
        val queueItems = queueCollector.collect()
        if (queueItems.isEmpty()) {
            // an empty snapshot is still pushed
        }

        DatabaseManager.transaction(BuildRunListenerSendAgentSnapshotClosure2(queueItems, instanceId))

        // Evaluate queue depth alerts
        try {
            val labelDepths = mutableMapOf<String, Int>()
            for (item in queueItems) {
                val label = item["assignedLabel"] as? String ?: "unlabeled"
                labelDepths[label] = (labelDepths[label] ?: 0) + 1
            }
            notificationTrigger.onQueueSnapshot(queueItems.size, labelDepths)
        } catch (t: Throwable) {
            LOGGER.log(Level.FINE, "[Build Butler Local] Error evaluating queue alerts", t)
        }
    }

    /**
     * Compute and persist flaky tests for the given job.
     */
    private fun computeFlakyTests(jobName: String, buildId: String) {
        DatabaseManager.transaction(BuildRunListenerComputeFlakyTestsClosure(jobName))
    }

    private data class AgentInfo(
        val name: String,
        val status: String,
        val currentJob: String?,
        val labels: String?,
        val os: String?,
        val arch: String?,
        val executors: Int
    )

    private fun getQueueDuration(run: Run<*, *>): Long? {
        return try {
            val method = run.javaClass.getMethod("getTimeInQueue")
            method.invoke(run) as? Long
        } catch (e: Exception) {
            null
        }
    }

    private fun getSanitizedBuildParameters(run: Run<*, *>): Map<String, String>? {
        return try {
            val paramAction = run.getAction(ParametersAction::class.java)
            val params = paramAction?.parameters
            if (paramAction == null || params == null) return null

            params.associate { param ->
                val name = param.name
                val value = if (isSensitiveParameterName(name)) {
                    MASK
                } else {
                    param.value?.toString() ?: ""
                }
                param.name to value
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun getBuildCause(run: Run<*, *>): String? {
        return try {
            val causes = run.causes
            causes.firstOrNull()?.shortDescription
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Walk the executable tree to find the real pipeline name.
     * We follow getParentExecutable() until we reach a typed Run,
     * then extract "job #N". Fall back to toString() for non-Run executables.
     */
    private fun resolveJobName(exec: Any?): String? {
        if (exec == null) return null
        return try {
            var current: Any = exec
            var depth = 0
            while (depth < 6) {
                if (current is Run<*, *>) {
                    val parentName = current.parent.fullName
                    return "$parentName #${current.number}"
                }
                val method = current.javaClass.getMethod("getParentExecutable")
                current = method.invoke(current) ?: break
                depth++
            }
            exec.toString()
        } catch (e: Exception) {
            exec.toString()
        }
    }

    fun shutdown() {
        try {
            scheduler.shutdownNow()
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error during scheduler shutdown", e)
        }
        try {
            s3Client?.shutdown()
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error during S3 client shutdown", e)
        }
    }

    companion object {
        internal val LOGGER = Logger.getLogger(BuildRunListener::class.java.name)

        // Number of days to look back when computing flaky tests
        private const val FLAKY_WINDOW_DAYS = 30

        // Sensitive parameter name keywords for build parameter masking
        private val SENSITIVE_KEYWORDS = setOf(
            "password", "passwd", "pwd", "secret", "token", "apikey", "api_key", "api-key",
            "credential", "auth", "private_key", "privatekey", "ssh_key",
            "access_key", "secret_key", "client_secret"
        )

        // Regex patterns for build log sanitization
        private val LOG_SANITIZE_PATTERNS = listOf(
            // key=value or key: value patterns
            Regex("""(?i)(password|passwd|pwd|secret|token|apikey|api[_-]?key|credential|private[_-]?key|access[_-]?key|client[_-]?secret)\s*[=:]\s*\S+"""),
            // Authorization header lines: "Authorization: <scheme> <value>"
            Regex("""(?i)(Authorization\s*:\s*)(Bearer|Basic|Token)\s+\S+"""),
            // AWS access key IDs
            Regex("""(?:AKIA|ASIA)[A-Z0-9]{16}"""),
            // PEM private keys
            Regex("""-----BEGIN\s+(RSA\s+)?PRIVATE\s+KEY-----[\s\S]*?-----END\s+(RSA\s+)?PRIVATE\s+KEY-----"""),
            // Common environment variable assignments with sensitive names
            Regex("""(?i)(AWS_SECRET_ACCESS_KEY|AWS_SESSION_TOKEN|GH_TOKEN|GITHUB_TOKEN|DOCKER_PASSWORD|NPM_TOKEN)\s*=\s*\S+""")
        )

        private const val MASK = "***MASKED***"

        private fun isSensitiveParameterName(name: String): Boolean {
            val lower = name.lowercase()
            return SENSITIVE_KEYWORDS.any { lower.contains(it) }
        }

        fun sanitizeBuildLog(logContent: String): String {
            var sanitized = logContent
            for (pattern in LOG_SANITIZE_PATTERNS) {
                sanitized = pattern.replace(sanitized, MASK)
            }
            return sanitized
        }

        /**
         * Convert a simple glob pattern (using * and ? wildcards) to an anchored regex pattern.
         * "**" matches across "/", "*" and "?" do not.
         * "my-build-*" => "^my-build-[^/]*$"
         * "prod-*-deploy" => "^prod-[^/]*-deploy$"
         */
        private fun globToRegex(glob: String): String {
            val sb = StringBuilder()
            sb.append("^")
            var i = 0
            while (i < glob.length) {
                val c = glob[i]
                when {
                    c == '*' -> {
                        if (i + 1 < glob.length && glob[i + 1] == '*') {
                            sb.append(".*")
                            // skip next char
                            i++
                        } else {
                            sb.append("[^/]*")
                        }
                    }
                    c == '?' -> sb.append("[^/]")
                    c in ".()+^\${}[]|\\" -> {
                        sb.append('\\').append(c)
                    }
                    else -> sb.append(c)
                }
                i++
            }
            sb.append("$")
            return sb.toString()
        }

        /**
         * Return true if the pattern looks like a simple glob (contains * or ? and
         * does NOT contain regex-only tokens). Glob patterns get converted automatically.
         */
        private fun isGlobPattern(pattern: String): Boolean {
            // Match-all regex -- treat as regex
            if (pattern == ".*") return false
            // Must contain glob wildcards
            if (!pattern.contains('*') && !pattern.contains('?')) return false
            // Check for regex-specific metacharacters that would indicate a real regex
            val regexIndicators = setOf('^', '$', '(', ')', '|', '+', '\\', '[', ']', '{', '}')
            return regexIndicators.none { pattern.contains(it) }
        }

        /**
         * Match a job name against a pattern.
         * Supports both glob patterns (*, ?) and full regex patterns.
         */
        fun matchesJobPattern(jobName: String, pattern: String): Boolean {
            val resolvedPattern = if (isGlobPattern(pattern)) globToRegex(pattern) else pattern

            // Guard against catastrophic backtracking with a timeout on regex evaluation.
            val executor = Executors.newSingleThreadExecutor { r ->
                Thread(r, "buildbutler-local-regex").apply { isDaemon = true }
            }
            return try {
                val future = FutureTask<Boolean> {
                    Regex(resolvedPattern).matches(jobName)
                }
                executor.execute(future)
                future.get(1, TimeUnit.SECONDS)
            } catch (e: TimeoutException) {
                LOGGER.warning("[Build Butler Local] Job pattern timed out after 1s -- pattern may be too complex, including job by default")
                true // fail-open: include job if regex is too slow
            } catch (e: Exception) {
                LOGGER.log(Level.WARNING, "[Build Butler Local] Invalid job pattern, including job by default", e)
                true // fail-open: include job if pattern is invalid
            } finally {
                executor.shutdownNow()
            }
        }

        private fun mapStatus(result: Result?): String {
            return when (result) {
                Result.SUCCESS -> "SUCCESS"
                Result.FAILURE -> "FAILURE"
                Result.UNSTABLE -> "UNSTABLE"
                Result.ABORTED -> "ABORTED"
                else -> "NOT_BUILT"
            }
        }

        private fun formatTimestamp(millis: Long): String {
            return Instant.ofEpochMilli(millis).toString()
        }
    }
}
