package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/**
 * Base of the HTTP stand-ins for outside services: a server on 127.0.0.1 (port 0 takes a free one)
 * that hands every request to [handle].
 */
abstract class StubHttpServer(port: Int = 0) : AutoCloseable {

    class Call(
        val method: String, val path: String, val rawQuery: String,
        val query: Map<String, String>, val headers: Headers, val body: String
    )

    class Reply(
        val status: Int,
        val body: String = "",
        val contentType: String = "application/json",
        val headers: Map<String, List<String>> = emptyMap()
    )

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { exchange ->
            val rawQuery = exchange.requestURI.rawQuery ?: ""
            val query = rawQuery.split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val call = Call(
                exchange.requestMethod, exchange.requestURI.path, URLDecoder.decode(rawQuery, "UTF-8"), query, exchange.requestHeaders,
                exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            )
            val reply = try {
                synchronized(this) { handle(call) }
            } catch (e: Exception) {
                Reply(500, e.toString(), "text/plain")
            }
            val bytes = reply.body.toByteArray()
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            reply.headers.forEach { (name, values) -> values.forEach { exchange.responseHeaders.add(name, it) } }
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, javaClass.simpleName).apply { isDaemon = true } }
        server.start()
    }

    val port: Int get() = server.address.port

    val url: String get() = "http://127.0.0.1:$port"

    protected abstract fun handle(call: Call): Reply

    override fun close() = server.stop(0)
}
