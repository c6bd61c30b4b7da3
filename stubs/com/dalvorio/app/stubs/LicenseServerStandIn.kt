// Stand-in for the licence server, which can't be had here. It ALWAYS refuses: every request gets
// 403 with an error JSON. It grants no licence, trial or payment, and holds no status at all.
package com.dalvorio.app.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class LicenseServerStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Path and query of every request received. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.toString()
            val body = """{"error":"refused","message":"licence server stand-in refuses every request"}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
