/*
 * Objects live only in memory and are gone once close() stops the proxy, unlike on S3.
 */
package stubs

import org.eclipse.jetty.util.component.AbstractLifeCycle
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext
import java.net.URI

/** The real S3Proxy (a served package) on 127.0.0.1 (port 0 takes a free one) over an in-memory blob store, with one bucket. */
class S3ProxyServer(
    val bucket: String = "bb-test", accessKey: String = "access", secretKey: String = "secret", port: Int = 0
) : AutoCloseable {
    private val context = ContextBuilder.newBuilder("transient").credentials(accessKey, secretKey)
        .build(BlobStoreContext::class.java)
    private val proxy = S3Proxy.builder().blobStore(context.blobStore)
        .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, accessKey, secretKey)
        .endpoint(URI.create("http://127.0.0.1:$port")).build()

    init {
        proxy.start()
        while (proxy.state != AbstractLifeCycle.STARTED) Thread.sleep(5)
        context.blobStore.createContainerInLocation(null, bucket)
    }

    val endpoint: String get() = "http://127.0.0.1:${proxy.port}"

    override fun close() {
        proxy.stop()
        context.close()
    }
}
