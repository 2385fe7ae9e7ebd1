/*
 * Exercises the security-log pipeline step and the configuration's S3 connection test and bucket
 * reset against S3ProxyServer, a local S3 endpoint created with each test instance and closed
 * after each test. Both tests share settings: one endpoint, bucket, credentials, the path prefix
 * "bb" and path-style addressing.
 */
package io.jenkins.plugins.buildbutler.steps

import hudson.EnvVars
import hudson.FilePath
import hudson.model.TaskListener
import hudson.util.FormValidation.Kind
import stubs.S3ProxyServer
import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.TestHost.sql
import io.jenkins.plugins.buildbutler.storage.S3StorageClient
import org.jenkinsci.plugins.workflow.steps.StepContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class S3StorageJobsTest {
    private val s3 = S3ProxyServer()
    private val settings = mapOf("s3EndpointUrl" to s3.endpoint, "s3BucketName" to s3.bucket, "s3AccessKeyId" to "access",
        "s3SecretAccessKey" to "secret", "s3PathPrefix" to "bb", "s3UsePathStyle" to true)

    @AfterEach
    fun stop() = s3.close()

    @Test
    fun `the security log step uploads the report under the path prefix and records it`() {
        TestHost.database()
        TestHost.configure(settings)
        sql("DELETE FROM security_reports WHERE job_name = 'scan-job'")
        // The step reads results.sarif by its name relative to this workspace.
        val workspace = Files.createTempDirectory("ws").toFile().also { it.resolve("results.sarif").writeText("""{"runs":[]}""") }

        val step = SecurityLogStepExtension("results.sarif").apply { setTool("trivy") }
        // The context hands the step its workspace, listener and environment by type; JOB_NAME and
        // BUILD_NUMBER become the job_name and build_number of the stored row, and the second
        // start() runs what the step returns.
        step.start(StepContext(mapOf(FilePath::class.java to FilePath(workspace), TaskListener::class.java to TaskListener { System.out },
            EnvVars::class.java to EnvVars(mapOf("JOB_NAME" to "scan-job", "BUILD_NUMBER" to "12"))))).start()

        val key = sql("SELECT object_key FROM security_reports WHERE job_name = 'scan-job' AND build_number = 12 AND tool = 'trivy'").single() as String
        // Prefix, then security-reports, then 36 characters of hex digits and dashes, the length
        // of a UUID string.
        assertTrue(key.matches(Regex("bb/security-reports/[0-9a-f-]{36}")), key)
        // This client has no path prefix, so the stored key is used exactly as given.
        assertEquals("""{"runs":[]}""", S3StorageClient(s3.endpoint, s3.bucket, "access", "secret").getObject(key))
    }

    @Test
    fun `test S3 connection writes a probe, reset bucket deletes every object under the path prefix`() {
        val config = TestHost.configure(settings)
        val wholeBucket = S3StorageClient(s3.endpoint, s3.bucket, "access", "secret")
        // An object outside the bb prefix, used to show that the reset leaves it alone.
        wholeBucket.putObject("other/keep.txt", "kept")

        // With empty arguments the check passes, so the configured values apply; "wrong" in the
        // fourth argument makes it fail.
        assertEquals(Kind.OK, config.doTestS3Connection("", "", "", "", "", "", true).kind)
        assertEquals(Kind.ERROR, config.doTestS3Connection("", "", "", "wrong", "", "", true).kind)
        val reset = config.doResetBucket("", "", "", "", "", "", true)
        // Only objects under bb are counted, so other/keep.txt is not part of the 1 deleted.
        assertEquals("Deleted 1 objects from bucket '${s3.bucket}'.", reset.message)
        // Object count and byte count under the prefix are both zero after the reset.
        assertEquals(Pair(0L, 0L), S3StorageClient(s3.endpoint, s3.bucket, "access", "secret", pathPrefix = "bb").getBucketStats())
        assertEquals("kept", wholeBucket.getObject("other/keep.txt"))
    }
}
