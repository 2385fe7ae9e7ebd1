/*
 * Fills the plugin's database with synthetic CI data: agents, regular and pipeline builds with
 * their stages and test cases, per-agent status history, flaky tests and queue snapshots with
 * queue items. seed() first removes earlier seed data, then runs a fixed series of
 * DatabaseManager.transaction calls. Each call is handed a closure object, shared time bases and
 * AtomicReference counters, and the final counter values are joined into the summary it returns.
 * Regular and pipeline builds share one buildIds list, so the regular batches run before the
 * pipelines. dropSeedData and dropAllData each run one deleting transaction and report the row
 * count it leaves in a counter. weightedRandom picks an item from index-paired items and weights.
 */
package io.jenkins.plugins.buildbutler.db

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import java.util.logging.Logger

/**
 * Singleton holding the data pools and entry points, so every call works on the same constant
 * lists.
 */
object SeedDataGenerator {

    /**
     * Logger named after the object's class; each seeding phase logs its start before running its
     * transaction.
     */
    private val LOGGER = Logger.getLogger(SeedDataGenerator::class.java.name)

    /**
     * Prefix of every seeded agent id, joined as "$SEED_INSTANCE_ID::$name", for example
     * "seed.buildbutler::linux-agent-01" in the status-history loop.
     */
    const val SEED_INSTANCE_ID = "seed.buildbutler"
    const val SEED_FLAKY_PREFIX = "s-"

    /**
     * ISO local date-time format, with a 'T' between date and time and no zone or offset.
     */
    internal val ISO_FMT = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    // ── Realistic data pools ──

    internal val JOBS = listOf(
        "backend-api", "frontend-app", "auth-service", "worker-jobs",
        "mobile-ios", "mobile-android", "infra-terraform", "data-pipeline",
        "ml-model-train", "integration-tests", "e2e-tests"
    )

    // Pipeline job names; each has its stages and test suites below
    internal val PIPELINE_JOBS = listOf(
        "platform-release-pipeline",
        "microservices-full-build",
        "nightly-regression-suite",
        "deploy-to-production",
        "api-contract-validation"
    )

    // Stages of each pipeline job, in order
    private val PIPELINE_STAGES = mapOf(
        "platform-release-pipeline" to listOf(
            "Checkout", "Install Dependencies", "Lint", "Unit Tests",
            "Build Frontend", "Build Backend", "Build Docker Images",
            "Push to Registry", "Deploy to Staging", "Smoke Tests (Staging)",
            "Integration Tests (Staging)", "Performance Tests", "Security Scan",
            "Approval Gate", "Deploy to Production", "Smoke Tests (Prod)",
            "Post-deploy Health Check"
        ),
        "microservices-full-build" to listOf(
            "Checkout All Repos", "Resolve Dependencies", "Build auth-svc",
            "Test auth-svc", "Build user-svc", "Test user-svc",
            "Build order-svc", "Test order-svc", "Build payment-svc",
            "Test payment-svc", "Build notification-svc", "Test notification-svc",
            "Build gateway-svc", "Test gateway-svc", "Docker Compose Up",
            "Contract Tests", "E2E Tests", "Docker Compose Down", "Publish Artifacts"
        ),
        "nightly-regression-suite" to listOf(
            "Checkout", "Setup Test Environment", "Database Migration",
            "Seed Test Data", "API Regression Tests", "UI Regression Tests (Chrome)",
            "UI Regression Tests (Firefox)", "UI Regression Tests (Safari)",
            "Mobile Regression (iOS)", "Mobile Regression (Android)",
            "Performance Baseline", "Load Test (100 users)", "Load Test (500 users)",
            "Soak Test (1hr)", "Generate Reports", "Cleanup Environment", "Notify Results"
        ),
        "deploy-to-production" to listOf(
            "Checkout", "Validate Configs", "Build", "Unit Tests", "Integration Tests",
            "Build Docker Image", "Push Image", "Pre-deploy Checks",
            "Blue-Green Switch", "Canary Deploy (10%)", "Monitor Canary (5min)",
            "Canary Deploy (50%)", "Monitor Canary (5min)", "Full Rollout",
            "Verify DNS", "Health Checks", "Notify Slack"
        ),
        "api-contract-validation" to listOf(
            "Checkout", "Install Pact CLI", "Build Provider",
            "Build Consumer A", "Build Consumer B", "Build Consumer C",
            "Run Provider Tests", "Run Consumer A Tests", "Run Consumer B Tests",
            "Run Consumer C Tests", "Publish Pacts", "Verify Pact Broker",
            "Can-I-Deploy Check", "Tag Verified"
        )
    )

    // Test suites per pipeline job: test class name to its test methods
    private val PIPELINE_TEST_SUITES = mapOf(
        "platform-release-pipeline" to mapOf(
            "com.platform.api.UserEndpointTest" to listOf(
                "testCreateUser", "testGetUserById", "testUpdateUserEmail",
                "testDeleteUser", "testListUsersPaginated", "testSearchUsersByName",
                "testUserValidation", "testDuplicateEmailRejected",
                "testUserRoles", "testBulkImport"
            ),
            "com.platform.api.AuthEndpointTest" to listOf(
                "testLogin", "testLogout", "testRefreshToken",
                "testInvalidCredentials", "testLockedAccount", "testMfaChallenge",
                "testOAuthCallback", "testSessionExpiry", "testConcurrentSessions"
            ),
            "com.platform.api.OrderEndpointTest" to listOf(
                "testCreateOrder", "testCancelOrder", "testRefundOrder",
                "testOrderStatusTransitions", "testOrderHistory",
                "testBulkOrders", "testInventoryDeduction", "testCouponApply"
            ),
            "com.platform.perf.LoadTest" to listOf(
                "testHomepageLatencyP99", "testApiThroughput", "testDatabaseConnectionPool",
                "testCacheHitRate", "testConcurrent500Users"
            ),
            "com.platform.security.ScanTest" to listOf(
                "testNoSqlInjection", "testNoXss", "testCsrfProtection",
                "testRateLimiting", "testAuthBypass"
            )
        ),
        "microservices-full-build" to mapOf(
            "com.micro.auth.AuthServiceTest" to listOf(
                "testJwtGeneration", "testJwtValidation", "testJwtExpiry",
                "testRoleExtraction", "testTokenRefresh", "testBlacklist"
            ),
            "com.micro.user.UserServiceTest" to listOf(
                "testCreateUser", "testFindByEmail", "testUpdateProfile",
                "testDeactivateAccount", "testPasswordReset", "testAvatarUpload"
            ),
            "com.micro.order.OrderServiceTest" to listOf(
                "testPlaceOrder", "testOrderTotal", "testShippingCalc",
                "testTaxCalc", "testOrderCancellation", "testInventoryReserve"
            ),
            "com.micro.payment.PaymentServiceTest" to listOf(
                "testChargeCard", "testRefund", "testPartialRefund",
                "testWebhookHandling", "testIdempotencyKey", "testRetryLogic"
            ),
            "com.micro.notification.NotifServiceTest" to listOf(
                "testSendEmail", "testSendSms", "testSendPush",
                "testBatchNotifications", "testTemplateRendering"
            ),
            "com.micro.gateway.GatewayTest" to listOf(
                "testRouting", "testRateLimiting", "testCircuitBreaker",
                "testRetry", "testTimeout", "testCorsHeaders"
            ),
            "com.micro.contract.ContractTest" to listOf(
                "testAuthToUserContract", "testOrderToPaymentContract",
                "testOrderToNotificationContract", "testGatewayToAllContract"
            )
        ),
        "nightly-regression-suite" to mapOf(
            "com.regression.api.ApiRegressionTest" to listOf(
                "testGetEndpoints", "testPostEndpoints", "testPutEndpoints",
                "testDeleteEndpoints", "testPatchEndpoints", "testBulkOperations",
                "testPaginationDefaults", "testSortingParams", "testFilteringParams",
                "testErrorResponses", "testRateLimits", "testCorsPolicy"
            ),
            "com.regression.ui.ChromeTest" to listOf(
                "testLoginFlow", "testRegistrationFlow", "testDashboard",
                "testSearchAndFilter", "testFormValidation", "testNavigation",
                "testResponsiveLayout", "testAccessibility"
            ),
            "com.regression.ui.FirefoxTest" to listOf(
                "testLoginFlow", "testRegistrationFlow", "testDashboard",
                "testSearchAndFilter", "testFormValidation", "testNavigation"
            ),
            "com.regression.ui.SafariTest" to listOf(
                "testLoginFlow", "testRegistrationFlow", "testDashboard", "testSearchAndFilter"
            ),
            "com.regression.mobile.IosTest" to listOf(
                "testAppLaunch", "testLogin", "testPushNotification",
                "testOfflineMode", "testDeepLinks"
            ),
            "com.regression.mobile.AndroidTest" to listOf(
                "testAppLaunch", "testLogin", "testPushNotification",
                "testOfflineMode", "testDeepLinks", "testBackNavigation"
            ),
            "com.regression.perf.LoadTest" to listOf(
                "test100ConcurrentUsers", "test500ConcurrentUsers",
                "testSoakTest1Hr", "testApiP95Latency", "testDbQueryPerformance"
            )
        ),
        "deploy-to-production" to mapOf(
            "com.deploy.smoke.SmokeTest" to listOf(
                "testHealthEndpoint", "testLoginPage", "testApiDocs",
                "testStaticAssets", "testDatabaseConnection",
                "testCacheConnection", "testExternalApiConnectivity"
            ),
            "com.deploy.canary.CanaryTest" to listOf(
                "testErrorRateBelow1Pct", "testLatencyP99Below200ms",
                "testNoMemoryLeaks", "testCpuUsageNormal"
            )
        ),
        "api-contract-validation" to mapOf(
            "com.contract.provider.ProviderVerificationTest" to listOf(
                "verifyAuthServiceContract", "verifyUserServiceContract",
                "verifyOrderServiceContract", "verifyPaymentServiceContract",
                "verifyNotificationServiceContract"
            ),
            "com.contract.consumer.ConsumerATest" to listOf(
                "testUserApiContract", "testAuthApiContract", "testOrderApiContract"
            ),
            "com.contract.consumer.ConsumerBTest" to listOf(
                "testPaymentApiContract", "testNotificationApiContract"
            ),
            "com.contract.consumer.ConsumerCTest" to listOf(
                "testReportingApiContract", "testAnalyticsApiContract"
            )
        )
    )

    /**
     * Branch names offered to generated builds; the release branch is only a name, not tied to any
     * pipeline.
     */
    internal val BRANCHES = listOf("main", "develop", "feature/login", "feature/payments", "hotfix/db-leak", "release/2.0")
    internal val STATUSES = listOf("SUCCESS", "FAILURE", "UNSTABLE", "ABORTED")
    /**
     * Paired by index with STATUSES for weightedRandom; they sum to 100, so on average SUCCESS is
     * drawn 60, FAILURE 20, UNSTABLE 12 and ABORTED 8 times per hundred draws.
     */
    internal val STATUS_WEIGHTS = listOf(60, 20, 12, 8)
    /**
     * Generic stage names, separate from the per-job PIPELINE_STAGES lists.
     */
    internal val STAGE_NAMES = listOf("Checkout", "Build", "Unit Tests", "Lint", "Integration Tests", "Docker Build", "Deploy Staging", "Smoke Tests")

    /**
     * Ten agents; the status-history loop treats the last entry, index 9, as the offline-prone
     * one.
     */
    internal val AGENT_NAMES = listOf(
        "linux-agent-01", "linux-agent-02", "linux-agent-03", "linux-agent-04",
        "mac-builder-01", "mac-builder-02", "windows-agent-01",
        "docker-runner-01", "docker-runner-02", "gpu-agent-01"
    )

    /**
     * Ten entries, as many as AGENT_NAMES; the repeats set frequencies, with 7 ONLINE, 2 BUILDING
     * and 1 OFFLINE.
     */
    internal val AGENT_STATUSES = listOf(
        "ONLINE", "ONLINE", "ONLINE", "ONLINE", "ONLINE", "ONLINE", "ONLINE",
        "BUILDING", "BUILDING",
        "OFFLINE"
    )

    /**
     * Executor labels that the blockage causes below also mention, such as 'linux', 'gpu' and
     * 'mac'.
     */
    internal val QUEUE_LABELS = listOf("linux", "docker", "mac", "windows", "gpu")
    /**
     * Four of the eleven entries are null, so a uniform pick gives no blockage cause in 4 of 11
     * cases.
     */
    internal val BLOCKAGE_CAUSES = listOf(
        "Waiting for next available executor",
        "Waiting for next available executor on 'linux'",
        "Build is waiting for a checkpoint",
        "Blocked by upstream project",
        "'docker-runner-01' is offline",
        "Waiting for next available executor on 'gpu'",
        "There are no nodes with the label 'mac'",
        null, null, null, null
    )

    /**
     * Test classes for regular builds, apart from the per-pipeline suites.
     */
    internal val TEST_CLASSES = listOf(
        "com.app.UserServiceTest", "com.app.AuthControllerTest", "com.app.PaymentGatewayTest",
        "com.app.OrderProcessorTest", "com.app.NotificationServiceTest", "com.app.DatabaseMigrationTest",
        "com.app.CacheManagerTest", "com.app.ApiRateLimiterTest", "com.app.FileUploadTest",
        "com.app.SearchIndexerTest"
    )

    /**
     * Method names for regular builds; they are not matched to any particular class in
     * TEST_CLASSES.
     */
    internal val TEST_METHODS = listOf(
        "shouldCreateUser", "shouldAuthenticate", "shouldProcessPayment", "shouldHandleTimeout",
        "shouldRetryOnFailure", "shouldValidateInput", "shouldRollbackOnError", "shouldCacheResults",
        "shouldRateLimitRequests", "shouldUploadFile", "shouldIndexDocument", "shouldSendNotification"
    )

    /**
     * Failure messages in several styles: assertion, exception, timeout and contract failures.
     */
    internal val ERROR_MESSAGES = listOf(
        "Assertion failed: expected <200> but was <500>",
        "java.lang.NullPointerException: Cannot invoke method on null object",
        "org.opentest4j.AssertionFailedError: expected true but was false",
        "java.net.ConnectException: Connection refused (Connection refused)",
        "java.sql.SQLTransientConnectionException: Connection pool exhausted",
        "Expected status 200 OK but received 503 Service Unavailable",
        "Timeout after 30000ms waiting for element to be visible",
        "AssertionError: Response body mismatch - field 'total' expected 42 but was 0",
        "java.util.concurrent.TimeoutException: Future timed out after 10 seconds",
        "Contract verification failed: missing field 'email' in response"
    )

    /**
     * Three real traces and three nulls, so a uniform pick gives no stack trace half the time;
     * tab-indented "at" lines follow the JVM trace layout.
     */
    internal val STACK_TRACES = listOf(
        "java.lang.AssertionError: expected <200> but was <500>\n\tat org.junit.Assert.fail(Assert.java:89)\n\tat org.junit.Assert.assertEquals(Assert.java:166)\n\tat com.app.UserEndpointTest.testCreateUser(UserEndpointTest.java:45)\n\tat java.base/jdk.internal.reflect.NativeMethodAccessorImpl.invoke0(Native Method)\n\tat org.junit.runners.model.FrameworkMethod\$1.runReflectiveCall(FrameworkMethod.java:59)",
        "java.lang.NullPointerException: Cannot invoke \"String.length()\" because \"s\" is null\n\tat com.app.service.UserService.validate(UserService.java:102)\n\tat com.app.service.UserService.createUser(UserService.java:45)\n\tat com.app.UserServiceTest.testCreateUser(UserServiceTest.java:78)",
        "java.net.ConnectException: Connection refused\n\tat java.base/sun.nio.ch.Net.pollConnect(Native Method)\n\tat java.base/sun.nio.ch.SocketChannelImpl.finishConnect(SocketChannelImpl.java:415)\n\tat com.app.client.HttpClient.connect(HttpClient.java:89)\n\tat com.app.integration.ApiIntegrationTest.testEndpoint(ApiIntegrationTest.java:56)",
        null, null, null
    )

    // ── Public API ──

    fun seed(): String {
        // Clears earlier seed rows first so that running seed twice does not pile up duplicates;
        // the summary string it returns is ignored here.
        dropSeedData()

        // Mutable boxes that the closure objects can write their row counts into, because a local
        // var cannot be handed to a separate class; the summary prints whatever each box holds.
        val agentCount = AtomicReference<Int?>(0)
        val buildCount = AtomicReference<Int?>(0)
        val testCaseCount = AtomicReference<Int?>(0)
        val flakyCount = AtomicReference<Int?>(0)
        val stageCount = AtomicReference<Int?>(0)
        val snapshotCount = AtomicReference<Int?>(0)
        val queueItemCount = AtomicReference<Int?>(0)

        // Captured once so that every time base below (10, 20 and 30 days back) comes from the
        // same instant.
        val now = LocalDateTime.now()

        // ── Seed agents ──
        LOGGER.info("Build Butler: seeding agents...")
        // Agents get a single transaction and receive now as their reference time.
        DatabaseManager.transaction(SeedDataGeneratorSeedClosure(agentCount, now))

        // ── Seed regular builds (with stages, test cases), one transaction per batch ──
        LOGGER.info("Build Butler: seeding regular builds...")
        // Regular builds are spread over the ten days before now.
        val baseTime = now.minusDays(10)
        // Filled with build ids by the regular-build closures and then handed on to the pipeline
        // closures, so both phases share one list.
        val buildIds = mutableListOf<String>()

        // Four batches, each its own transaction; the batch index b goes to the closure, so every
        // batch knows its position.
        for (b in 0 until 4) {
            DatabaseManager.transaction(
                SeedDataGeneratorSeedClosure2(b, buildIds, baseTime, buildCount, stageCount, testCaseCount)
            )
        }

        // ── Seed pipelines ──
        LOGGER.info("Build Butler: seeding pipeline builds...")
        val pipelineBaseTime = now.minusDays(30)

        for (pipelineJob in PIPELINE_JOBS) {
            // A pipeline job with no stage list is skipped entirely; a job with no suites still
            // runs, with an empty suite map.
            val stages = PIPELINE_STAGES[pipelineJob] ?: continue
            val suites = PIPELINE_TEST_SUITES[pipelineJob] ?: emptyMap()
            // Twenty builds for each of the five pipeline jobs, so this phase asks for 100 builds
            // in all.
            val buildsForPipeline = 20

            // One transaction per pipeline job, receiving that job's stages, suites and name
            // together.
            DatabaseManager.transaction(
                SeedDataGeneratorSeedClosure3(
                    buildsForPipeline, buildIds, pipelineBaseTime, buildCount, stages,
                    stageCount, suites, testCaseCount, pipelineJob
                )
            )
        }

        // ── Seed agent status history for the last 30 days ──
        LOGGER.info("Build Butler: seeding agent status history...")
        val historyStart = now.minusDays(30)

        // History rows are built in memory first and then written in one transaction per agent, so
        // ten transactions in all.
        AGENT_NAMES.forEachIndexed { i, name ->
            val agentId = "$SEED_INSTANCE_ID::$name"
            // True only for index 9, the last name in AGENT_NAMES.
            val isOfflineAgent = i == AGENT_NAMES.size - 1
            // Percent threshold used in the roll below: 40 for the last agent and 10 for the
            // others.
            val offlineChance = if (isOfflineAgent) 40 else 10

            val historyRows = mutableListOf<HistoryRow>()

            // Walks whole calendar days from 30 days back up to today, both ends included, so 31
            // days.
            var day = historyStart.toLocalDate()
            val endDay = now.toLocalDate()
            while (!day.isAfter(endDay)) {
                // Between 2 and 6 rows a day, both inclusive; over 31 days that gives each agent
                // 62 to 186 rows.
                val rowsToday = (2..6).random()
                for (j in 0 until rowsToday) {
                    // Hour and minute are random and unsorted, so rows within a day are out of
                    // order, and today's rows may fall later than now.
                    val hour = (0..23).random()
                    val minute = (0..59).random()
                    // (0..100) has 101 values, so "< 10" matches 10 of them, about 9.9% OFFLINE,
                    // and "< 40" matches 40, about 39.6%.
                    val status = if ((0..100).random() < offlineChance) "OFFLINE" else "ONLINE"
                    historyRows.add(HistoryRow(
                        UUID.randomUUID().toString(),
                        agentId,
                        status,
                        day.atTime(hour, minute)
                    ))
                }
                // Moves to the next date; the loop stops once day passes endDay.
                day = day.plusDays(1)
            }

            // Writes this agent's whole history in one transaction, after all its days are
            // generated.
            DatabaseManager.transaction(SeedDataGeneratorSeedClosure4x1(historyRows))
        }

        // ── Seed flaky tests ──
        LOGGER.info("Build Butler: seeding flaky tests...")
        // Flaky tests get one transaction and take now as their time reference.
        DatabaseManager.transaction(SeedDataGeneratorSeedClosure5(flakyCount, now))

        // ── Seed queue snapshots and items, one transaction per day ──
        LOGGER.info("Build Butler: seeding queue data...")
        // Queue data covers the twenty days before now, one transaction per day; the closure gets
        // the day offset qd, from 0 to 19.
        val queueBaseTime = now.minusDays(20)
        for (qd in 0 until 20) {
            DatabaseManager.transaction(
                SeedDataGeneratorSeedClosure6(queueBaseTime, qd, snapshotCount, queueItemCount)
            )
        }

        // The pipeline job count comes from PIPELINE_JOBS.size, not from a counter, so it stays 5
        // even if a job is skipped for lacking stages.
        val result = "Seeded ${agentCount.get()} agents, ${buildCount.get()} builds " +
                "(${PIPELINE_JOBS.size} pipeline jobs), ${stageCount.get()} stages, " +
                "${testCaseCount.get()} test cases, ${flakyCount.get()} flaky tests, " +
                "${snapshotCount.get()} queue snapshots, ${queueItemCount.get()} queue items."

        LOGGER.info("Build Butler: $result")
        return result
    }

    /**
     * Runs one deleting transaction and returns the number of removed rows as reported by the
     * closure; seed calls it first.
     */
    fun dropSeedData(): String {
        val del = AtomicReference<Int?>(0)
        DatabaseManager.transaction(SeedDataGeneratorDropSeedDataClosure(del))
        val result = "Removed ${del.get()} seed data rows."
        LOGGER.info("Build Butler: $result")
        return result
    }

    /**
     * Same shape as dropSeedData but with a different deleting closure; the message calls the rows
     * production data and gives whatever count the closure stored.
     */
    fun dropAllData(): String {
        val del = AtomicReference<Int?>(0)
        DatabaseManager.transaction(SeedDataGeneratorDropAllDataClosure(del))
        val result = "Deleted ${del.get()} production data rows."
        LOGGER.info("Build Butler: $result")
        return result
    }

    // ── Helpers ──

    internal fun <T> weightedRandom(items: List<T>, weights: List<Int>): T {
        // The sum of all weights sets the draw range; it must be above zero, because an empty
        // range makes random() throw.
        val total = weights.sum()
        // Draws r uniformly from 0 to total-1 and subtracts each weight in turn until r goes
        // negative. For example, with weights 60,20,12,8 and r=75, 75-60 gives 15, then 15-20
        // gives -5, so the second item is returned.
        var r = (0 until total).random()
        // Reads weights[i] for every item index, so weights must have at least as many entries as
        // items, or the lookup throws IndexOutOfBoundsException.
        for (i in items.indices) {
            r -= weights[i]
            if (r < 0) return items[i]
        }
        // Reached only when the item weights do not use up r, such as when weights has extra
        // trailing entries; it throws on an empty items list.
        return items.last()
    }
}
