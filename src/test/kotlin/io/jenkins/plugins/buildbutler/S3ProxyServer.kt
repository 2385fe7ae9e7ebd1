package io.jenkins.plugins.buildbutler

import org.eclipse.jetty.util.component.AbstractLifeCycle
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext
import java.net.URI

/** S3Proxy on a free local port over an in-memory blob store, with one bucket. */
class S3ProxyServer(val bucket: String = "bb-test") : AutoCloseable {
    private val context = ContextBuilder.newBuilder("transient").credentials("access", "secret")
        .build(BlobStoreContext::class.java)
    private val proxy = S3Proxy.builder().blobStore(context.blobStore)
        .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret")
        .endpoint(URI.create("http://127.0.0.1:0")).build()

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
