/*
 * Puts, reads, measures and deletes one object with S3StorageClient against a local S3ProxyServer,
 * which use closes at the end. Keys passed to the client are relative to its path prefix.
 */
package io.jenkins.plugins.buildbutler.storage

import stubs.S3ProxyServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class S3StorageClientTest {
    @Test
    fun `puts, reads, counts and deletes objects under the path prefix`() {
        S3ProxyServer().use { server ->
            val client = S3StorageClient(server.endpoint, server.bucket, "access", "secret", pathPrefix = "bb/")
            assertTrue(client.testConnection())
            val key = client.buildKey("consoles", "build-1")
            // The trailing slash of "bb/" does not double the separator.
            assertEquals("bb/consoles/build-1", key)
            assertTrue(client.putObject("consoles/build-1", "line1\nline2"))
            assertEquals("line1\nline2", client.getObject("consoles/build-1"))
            // 1 object of 11 bytes: "line1", the newline and "line2" are 5 + 1 + 5.
            assertEquals(Pair(1L, 11L), client.getBucketStats())
            assertTrue(client.deleteObject("consoles/build-1"))
            // Reading a deleted object gives null rather than throwing.
            assertNull(client.getObject("consoles/build-1"))
            client.shutdown()
        }
    }
}
