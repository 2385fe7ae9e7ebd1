package io.jenkins.plugins.buildbutler.storage

import java.net.URI
import java.util.logging.Level
import java.util.logging.Logger
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.S3Configuration
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest
import software.amazon.awssdk.services.s3.model.GetObjectRequest
import software.amazon.awssdk.services.s3.model.HeadBucketRequest
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request
import software.amazon.awssdk.services.s3.model.NoSuchKeyException
import software.amazon.awssdk.services.s3.model.PutObjectRequest

/**
 * S3-compatible storage client using the AWS SDK v2.
 *
 * Supports any S3-compatible provider by overriding the endpoint URL:
 *   - AWS S3:          leave endpointUrl blank (uses default AWS endpoint)
 *   - MinIO:           http://minio:9000
 *   - Cloudflare R2:   https://<account>.r2.cloudflarestorage.com
 *   - Backblaze B2:    https://s3.us-west-004.backblazeb2.com
 *   - DigitalOcean:    https://<region>.digitaloceanspaces.com
 *
 * Objects are stored as plain UTF-8 text with configurable key prefixes.
 * Object keys follow the pattern: [pathPrefix/]{key}
 *
 * Usage:
 *   val client = S3StorageClient(endpoint, bucket, accessKey, secretKey, region, prefix)
 *   client.putObject("consoles/build-123", "line1\nline2")
 *   val cleanup = client.deleteAllObjects()
 *   client.shutdown()
 */
class S3StorageClient(
    private val endpointUrl: String,
    private val bucketName: String,
    private val accessKey: String,
    private val secretKey: String,
    private val region: String = "us-east-1",
    private val pathPrefix: String = "",
    private val usePathStyleAccess: Boolean = true
) {
    private val logger = Logger.getLogger(S3StorageClient::class.java.name)
    /**
     * The SDK client is built during construction. A malformed endpointUrl therefore throws from
     * the constructor, not from later calls. Each instance owns its client and must be shut down.
     */
    private val s3Client: S3Client = buildClient()

    /**
     * Put a text object into S3.
     *
     * @param key     Object key, relative to the configured path prefix
     * @param content Text content to store
     * @return true if the upload succeeded
     */
    fun putObject(key: String, content: String): Boolean {
        // Never throws. Any failure is logged and returns false. The log names the key without the
        // prefix.
        return try {
            val fullKey = applyPrefix(key)
            val request = PutObjectRequest.builder()
                .bucket(bucketName)
                .key(fullKey)
                .contentType("text/plain; charset=utf-8")
                .build()

            // RequestBody.fromString encodes as UTF-8, which matches the declared content type.
            s3Client.putObject(request, RequestBody.fromString(content))
            logger.fine("Build Butler S3: uploaded object $fullKey (${content.length} chars)")
            true
        } catch (e: Exception) {
            logger.log(Level.WARNING, "Build Butler S3: failed to upload object '$key'", e)
            false
        }
    }

    /**
     * Get a text object from S3.
     *
     * @param key Object key, relative to the configured path prefix
     * @return The object content as a String, or null if not found or the download failed
     */
    fun getObject(key: String): String? {
        // Returns null both for a missing object and for any other failure. Callers cannot tell
        // the two apart.
        return try {
            val fullKey = applyPrefix(key)
            val request = GetObjectRequest.builder()
                .bucket(bucketName)
                .key(fullKey)
                .build()

            val response = s3Client.getObjectAsBytes(request)
            val content = response.asUtf8String()
            logger.fine("Build Butler S3: downloaded object $fullKey (${content.length} chars)")
            content
        } catch (_: NoSuchKeyException) {
            logger.fine("Build Butler S3: object '$key' not found")
            null
        } catch (e: Exception) {
            logger.log(Level.WARNING, "Build Butler S3: failed to download object '$key'", e)
            null
        }
    }

    /**
     * Delete a specific object. Returns true if successful.
     */
    fun deleteObject(key: String): Boolean {
        return try {
            val fullKey = applyPrefix(key)
            s3Client.deleteObject(
                DeleteObjectRequest.builder()
                    .bucket(bucketName)
                    .key(fullKey)
                    .build()
            )
            logger.fine("Build Butler S3: deleted object $fullKey")
            true
        } catch (e: Exception) {
            logger.log(Level.WARNING, "Build Butler S3: failed to delete object '$key'", e)
            false
        }
    }

    /**
     * List all objects under the configured path prefix (the whole bucket when there is none) and delete them.
     *
     * @return The total number of objects deleted, or -1 on failure
     */
    fun deleteAllObjects(): Int {
        // Objects deleted before a failure stay deleted. The method still returns -1, so the
        // partial count is lost.
        return try {
            var deleted = 0
            var continuationToken: String? = null

            do {
                val listRequest = ListObjectsV2Request.builder()
                    .bucket(bucketName)
                    .maxKeys(1000)

                val normalizedPrefix = pathPrefix.trim('/')
                if (normalizedPrefix.isNotEmpty()) {
                    // The trailing slash stops prefix "jenkins" from matching keys under
                    // "jenkins-old/". Slashes on either end of the setting are ignored, so
                    // "/jenkins/" acts the same as "jenkins".
                    listRequest.prefix("$normalizedPrefix/")
                }

                if (continuationToken != null) {
                    listRequest.continuationToken(continuationToken)
                }

                val listResponse = s3Client.listObjectsV2(listRequest.build())

                for (obj in listResponse.contents()) {
                    s3Client.deleteObject(
                        DeleteObjectRequest.builder()
                            .bucket(bucketName)
                            .key(obj.key())
                            .build()
                    )
                    deleted++
                }

                // Stop once isTruncated is false. A token is only requested while more pages
                // remain.
                continuationToken = if (listResponse.isTruncated) listResponse.nextContinuationToken() else null
            } while (continuationToken != null)

            logger.info("Build Butler S3: deleted $deleted objects from bucket $bucketName")
            deleted
        } catch (e: Exception) {
            logger.log(Level.WARNING, "Build Butler S3: failed to delete all objects from bucket $bucketName", e)
            -1
        }
    }

    /**
     * Get storage statistics for the configured bucket.
     *
     * @return Pair of (objectCount, totalSizeBytes)
     */
    fun getBucketStats(): Pair<Long, Long> {
        var count = 0L
        var totalSize = 0L
        var continuationToken: String? = null

        do {
            val listRequest = ListObjectsV2Request.builder()
                .bucket(bucketName)
                .maxKeys(1000)

            val normalizedPrefix = pathPrefix.trim('/')
            if (normalizedPrefix.isNotEmpty()) {
                listRequest.prefix("$normalizedPrefix/")
            }

            if (continuationToken != null) {
                listRequest.continuationToken(continuationToken)
            }

            val response = s3Client.listObjectsV2(listRequest.build())

            for (obj in response.contents()) {
                count++
                totalSize += obj.size()
            }

            continuationToken = if (response.isTruncated) response.nextContinuationToken() else null
        } while (continuationToken != null)

        return Pair(count, totalSize)
    }

    /**
     * Test connectivity by checking if the bucket exists and is accessible.
     */
    fun testConnection(): Boolean {
        return try {
            s3Client.headBucket(
                HeadBucketRequest.builder()
                    .bucket(bucketName)
                    .build()
            )
            logger.info("Build Butler S3: connection test passed (bucket=$bucketName)")
            true
        } catch (e: Exception) {
            logger.log(Level.WARNING, "Build Butler S3: connection test failed (bucket=$bucketName)", e)
            false
        }
    }

    /**
     * Build the full object key, applying the configured path prefix and logical prefix.
     *
     * Examples:
     *   pathPrefix="", prefix="consoles", id="build-123" → "consoles/build-123"
     *   pathPrefix="jenkins/", prefix="consoles", id="build-123" → "jenkins/consoles/build-123"
     */
    fun buildKey(prefix: String, id: String): String {
        // Only leading and trailing slashes are trimmed. Inner slashes are kept. The id is always
        // appended, so a blank id yields a trailing slash, e.g. "consoles/".
        val parts = mutableListOf<String>()

        val normalizedPathPrefix = pathPrefix.trim('/')
        if (normalizedPathPrefix.isNotEmpty()) {
            parts.add(normalizedPathPrefix)
        }

        val normalizedPrefix = prefix.trim('/')
        if (normalizedPrefix.isNotEmpty()) {
            parts.add(normalizedPrefix)
        }

        parts.add(id.trim('/'))

        return parts.joinToString("/")
    }

    /**
     * Shut down the underlying S3 client and release resources.
     */
    fun shutdown() {
        try {
            // Failures on close are logged, not thrown. This lets callers run it in a finally
            // block without hiding an earlier exception.
            s3Client.close()
            logger.fine("Build Butler S3: client shut down")
        } catch (e: Exception) {
            logger.log(Level.WARNING, "Build Butler S3: error during shutdown", e)
        }
    }

    // ---- Private ----

    private fun applyPrefix(key: String): String {
        // The key itself is not trimmed, so a key with a leading slash produces a double slash
        // after the prefix.
        val normalizedPrefix = pathPrefix.trim('/')
        return if (normalizedPrefix.isEmpty()) key else "$normalizedPrefix/$key"
    }

    private fun buildClient(): S3Client {
        val credentialsProvider = StaticCredentialsProvider.create(
            AwsBasicCredentials.create(accessKey, secretKey)
        )

        val s3Config = S3Configuration.builder()
            .pathStyleAccessEnabled(usePathStyleAccess)
            .build()

        val regionProvider = Region.of(region)

        // A whitespace-only endpoint also counts as blank and uses the AWS endpoint for the
        // region.
        return if (endpointUrl.isBlank()) {
            // Standard AWS S3 — use default endpoint derived from region
            S3Client.builder()
                .credentialsProvider(credentialsProvider)
                .region(regionProvider)
                .serviceConfiguration(s3Config)
                .build()
        } else {
            // Custom S3-compatible endpoint (MinIO, R2, B2, DO Spaces, etc.)
            S3Client.builder()
                .credentialsProvider(credentialsProvider)
                .region(regionProvider)
                .serviceConfiguration(s3Config)
                .endpointOverride(URI.create(endpointUrl.trimEnd('/')))
                .build()
        }
    }
}
