// Stand-in for the app's remote backend and for Google's resumable upload endpoint, neither of which
// can be had here: an HttpServer on 127.0.0.1 (ephemeral port). It answers ping with a
// worker-recovery revision, keeps queue-health reports, opens uploads by sha256 (Duplicate with its
// file id when it already holds that content, else a resumable session on itself), takes the chunks
// (Content-Range; 308 + Range while incomplete) and confirms completes with the size it received.
package com.dalvorio.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class RemoteBackendStandIn(@Volatile var workerRecoveryRevision: Int = 0) : AutoCloseable {
    private class Upload(val id: String, val sha256: String, val size: Long) {
        val data = ByteArrayOutputStream()
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val fileIdBySha = ConcurrentHashMap<String, String>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    val pings = AtomicInteger()
    val healthReports = CopyOnWriteArrayList<JsonObject>()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/") { ex -> respond(ex) { api(ex.requestURI.path, Json.parseToJsonElement(body(ex)).jsonObject) } }
        server.createContext("/session/") { ex -> session(ex) }
        server.start()
    }

    /** Keeps [content] as a stored file (as an earlier upload would have) and returns its id. */
    fun hold(content: ByteArray): String = fileIdBySha.getOrPut(sha256(content)) { "file-" + UUID.randomUUID() }

    override fun close() = server.stop(0)

    private fun api(path: String, req: JsonObject): Pair<Int, JsonElement> = when (path) {
        "/v1/ping" -> {
            pings.incrementAndGet()
            200 to buildJsonObject { put("workerRecoveryRevision", workerRecoveryRevision) }
        }
        "/v1/queue-health" -> 200 to JsonObject(emptyMap()).also { healthReports += req }
        "/v1/uploads/open" -> 200 to open(req)
        "/v1/uploads/batch-open" -> 200 to results(req["items"]!!.jsonArray.map { open(it.jsonObject) })
        "/v1/uploads/refresh" -> uploads[req.ids().single()]?.let { up ->
            up.data.reset()
            200 to ready(up)
        } ?: (404 to error("not_found", "upload desconhecido"))
        "/v1/uploads/batch-complete" -> 200 to results(req.ids().map(::complete))
        else -> 404 to error("not_found", path)
    }

    private fun open(item: JsonObject): JsonObject {
        val sha = item["sha256"]!!.jsonPrimitive.content
        val held = fileIdBySha[sha]
        val up = Upload("up-" + UUID.randomUUID(), sha, item["size"]!!.jsonPrimitive.long).also { uploads[it.id] = it }
        return if (held != null) {
            buildJsonObject { put("status", "duplicate"); put("uploadId", up.id); put("driveFileId", held) }
        } else ready(up)
    }

    private fun ready(up: Upload) = buildJsonObject {
        put("status", "ready"); put("uploadId", up.id); put("sessionUri", "$baseUrl/session/${up.id}"); put("chunkBytes", 256 * 1024)
    }

    private fun complete(id: String): JsonObject {
        val up = uploads[id] ?: return error("not_found", "upload desconhecido").withStatus("failed")
        val bytes = synchronized(up) { up.data.toByteArray() }
        if (bytes.size.toLong() != up.size || sha256(bytes) != up.sha256) return buildJsonObject { put("status", "not_processed") }
        val fileId = hold(bytes)
        return buildJsonObject { put("status", "ok"); put("uploadId", id); put("driveFileId", fileId); put("verifiedSize", bytes.size) }
    }

    private fun session(ex: HttpExchange) {
        val up = uploads[ex.requestURI.path.substringAfterLast('/')]
        val range = ex.requestHeaders.getFirst("Content-Range").orEmpty().removePrefix("bytes ")
        val body = ex.requestBody.readBytes()
        if (up == null) return send(ex, 404, ByteArray(0))
        val received = synchronized(up) {
            val start = range.substringBefore('-').toLongOrNull()
            if (start != null && start == up.data.size().toLong()) up.data.write(body)
            up.data.size().toLong()
        }
        // On completion only the id is returned, whereas Google Drive returns the file resource,
        // which by default holds kind, id, name and mimeType.
        if (received == up.size) return send(ex, 200, """{"id":"${up.id}"}""".toByteArray())
        if (received > 0) ex.responseHeaders.add("Range", "bytes=0-${received - 1}")
        send(ex, 308, ByteArray(0))
    }

    private fun JsonObject.ids() = this["uploadIds"]!!.jsonArray.map { it.jsonPrimitive.content }
    private fun results(list: List<JsonObject>) = buildJsonObject { put("results", buildJsonArray { list.forEach { add(it) } }) }
    private fun error(code: String, message: String) = buildJsonObject { put("code", code); put("message", message) }
    private fun JsonObject.withStatus(status: String) = JsonObject(this + ("status" to Json.parseToJsonElement("\"$status\"")))
    private fun body(ex: HttpExchange) = ex.requestBody.readBytes().decodeToString()
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun respond(ex: HttpExchange, handler: () -> Pair<Int, JsonElement>) {
        val (status, json) = if (ex.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") == true) {
            handler()
        } else {
            401 to error("device_revoked", "sem credencial")
        }
        send(ex, status, json.toString().toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }
}
