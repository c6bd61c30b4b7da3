/*
 * Connects the upload pipeline to the network. HttpRemoteGateway posts JSON to the backend to
 * ping, report queue health, and open, refresh or complete uploads. HttpDriveUploadGateway sends
 * file bytes to an upload session by PUT with Content-Range, and AndroidRemoteSource opens the
 * local file. Backend answers decode into WireResult, or WireResults for batches, and map to the
 * sealed result types; error codes become a RemoteFailReason through reasonForCode. Every backend
 * failure, network or HTTP, surfaces as RemoteApiException, while a Drive network error or a
 * 429/5xx answer is returned as NotStarted.
 */
package com.dalvorio.app.remote

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.serialization.Serializable

/** Where the backend lives: the build/run setting `dalvorio.remote.baseUrl` (e.g. -Ddalvorio.remote.baseUrl=…). */
object RemoteEndpoint {
    const val BASE_URL_PROPERTY = "dalvorio.remote.baseUrl"
    /**
     * Trims whitespace and trailing slashes so that paths starting with "/" join cleanly; an unset
     * or blank property yields null, which leaves the gateway unconfigured.
     */
    val baseUrl: String? get() = System.getProperty(BASE_URL_PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
}

object RemoteUrlPolicy {
    private const val GOOGLE_UPLOAD_HOST = "www.googleapis.com"
    private val LOOPBACK = setOf("127.0.0.1", "localhost")

    /**
     * Only Google's upload endpoint over https; a backend configured on this machine (a local
     * stand-in) may also hand out sessions on its own origin.
     */
    fun isAllowedGoogleSessionUri(uri: String): Boolean {
        // A string that does not parse as a URI is refused.
        val u = runCatching { URI(uri) }.getOrNull() ?: return false
        // The host must equal the constant exactly and the raw, still-encoded path must begin with
        // /upload/; http or any other host falls through to the loopback check.
        if (u.scheme == "https" && u.host == GOOGLE_UPLOAD_HOST && u.rawPath.orEmpty().startsWith("/upload/")) return true
        val base = RemoteEndpoint.baseUrl?.let { runCatching { URI(it) }.getOrNull() } ?: return false
        // Hosts compare as text, so a base on localhost does not accept a session on 127.0.0.1. A
        // base without an explicit port has port -1, so the session URI must also omit its port.
        return base.host in LOOPBACK && u.scheme == base.scheme && u.host == base.host && u.port == base.port
    }
}

/** The backend's answer for one item (open, refresh, complete) and its error bodies. */
@Serializable
internal data class WireResult(
    val status: String = "",
    val uploadId: String? = null,
    val driveFileId: String? = null,
    val sessionUri: String? = null,
    val chunkBytes: Int? = null,
    val verifiedSize: Long? = null,
    val workerRecoveryRevision: Int? = null,
    val code: String? = null,
    val message: String? = null,
)

/**
 * A body without the results key fails to decode and becomes invalid_response in decodeAll.
 */
@Serializable
internal data class WireResults(val results: List<WireResult>)

@Serializable
private data class BatchOpenRequest(val items: List<RemoteUploadItem>)

/**
 * Both refresh and batch-complete send ids in this shape; refresh sends a one-element list.
 */
@Serializable
private data class UploadIdsRequest(val uploadIds: List<String>)

class HttpRemoteGateway(private val baseUrl: String? = RemoteEndpoint.baseUrl) : RemoteGateway {

    /**
     * An answer without workerRecoveryRevision reads as revision 0.
     */
    override fun ping(credential: RemoteCredential): PingResult =
        PingResult(decode(call(credential, "/v1/ping", "{}")).workerRecoveryRevision ?: 0)

    override fun reportQueueHealth(credential: RemoteCredential, report: RemoteQueueHealthReport) {
        // Only the HTTP status check in call matters here; the answer body is ignored.
        call(credential, "/v1/queue-health", remoteJson.encodeToString(report))
    }

    override fun openUpload(credential: RemoteCredential, item: RemoteUploadItem): OpenUploadResult =
        decode(call(credential, "/v1/uploads/open", remoteJson.encodeToString(item))).toOpen()

    override fun batchOpenUpload(credential: RemoteCredential, items: List<RemoteUploadItem>): List<BatchOpenOutcome> =
        decodeAll(call(credential, "/v1/uploads/batch-open", remoteJson.encodeToString(BatchOpenRequest(items)))).map {
            // failed and not_processed are handled per item. Any other status goes through toOpen,
            // which throws unless the item is ready or duplicate, so one malformed item fails the
            // whole batch call.
            when (it.status) {
                "failed" -> BatchOpenOutcome.Failed(it.toError())
                "not_processed" -> BatchOpenOutcome.NotProcessed
                else -> BatchOpenOutcome.Ok(it.toOpen())
            }
        }

    /**
     * The answer must be ready; a duplicate or an unreadable body throws invalid_response.
     */
    override fun refreshSession(credential: RemoteCredential, uploadId: String): OpenUploadResult.Ready =
        decode(call(credential, "/v1/uploads/refresh", remoteJson.encodeToString(UploadIdsRequest(listOf(uploadId)))))
            .toOpen() as? OpenUploadResult.Ready ?: throw invalid("refresh sem sessão")

    override fun batchCompleteUpload(credential: RemoteCredential, uploadIds: List<String>): List<BatchCompleteOutcome> =
        decodeAll(call(credential, "/v1/uploads/batch-complete", remoteJson.encodeToString(UploadIdsRequest(uploadIds)))).map {
            // Unlike batch-open, any status other than ok or not_processed counts as failed. A
            // missing driveFileId becomes empty and a missing verifiedSize becomes -1.
            when (it.status) {
                "ok" -> BatchCompleteOutcome.Ok(CompleteUploadResult(it.driveFileId.orEmpty(), it.verifiedSize ?: -1L))
                "not_processed" -> BatchCompleteOutcome.NotProcessed
                else -> BatchCompleteOutcome.Failed(it.toError())
            }
        }

    private fun WireResult.toOpen(): OpenUploadResult = when {
        // duplicate needs only uploadId, while ready also needs sessionUri; chunkBytes may stay
        // null.
        status == "duplicate" && uploadId != null -> OpenUploadResult.Duplicate(uploadId, driveFileId.orEmpty())
        status == "ready" && uploadId != null && sessionUri != null -> OpenUploadResult.Ready(uploadId, sessionUri, chunkBytes)
        else -> throw invalid("resposta de abertura inválida: $status")
    }

    /**
     * The message falls back to the code and then to a generic text; a null code maps to
     * Unknown("unknown").
     */
    private fun WireResult.toError() = RemoteApiException(reasonForCode(code ?: "unknown"), message ?: code ?: "erro remoto")

    private fun invalid(message: String) = RemoteApiException(RemoteFailReason.Unknown("invalid_response"), message)

    /**
     * Any decode error, an empty body included, becomes invalid_response rather than a
     * serialization exception.
     */
    private fun decode(text: String): WireResult =
        runCatching { remoteJson.decodeFromString<WireResult>(text) }.getOrElse { throw invalid("resposta ilegível") }

    private fun decodeAll(text: String): List<WireResult> =
        runCatching { remoteJson.decodeFromString<WireResults>(text).results }.getOrElse { throw invalid("resposta ilegível") }

    // Network failures are transient item errors, never IOExceptions (the runner reads those as a vanished source).
    private fun call(credential: RemoteCredential, path: String, body: String): String {
        // An unset base URL fails before any connection is made, as Unknown("not_configured").
        val base = baseUrl ?: throw RemoteApiException(RemoteFailReason.Unknown("not_configured"), "backend remoto não configurado")
        val conn = try {
            URL(base + path).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            throw RemoteApiException(RemoteFailReason.Unknown("network"), "falha de rede: ${e.message}")
        }
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            // Method, timeouts and headers must all be set before outputStream is opened, because
            // opening it starts the request.
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer ${credential.token}")
            conn.setRequestProperty("X-Device-Id", credential.deviceId)
            // Kotlin's toByteArray encodes as UTF-8 by default, matching the JSON content type.
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            // Codes of 400 and above are read from errorStream, which may be null; a null stream
            // reads as an empty string.
            val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Only 2xx passes, so a 1xx or 3xx code that reaches here is also reported as an
            // error.
            if (code !in 200..299) {
                val error = runCatching { remoteJson.decodeFromString<WireResult>(text) }.getOrNull()
                // The error body's code picks the reason. Without a readable body, for example an
                // HTML 503 page, the reason is Unknown("http_503") and the message names the path.
                throw RemoteApiException(reasonForCode(error?.code ?: "http_$code"), error?.message ?: "HTTP $code em $path")
            }
            return text
        } catch (e: IOException) {
            // Timeouts and dropped connections from the streams or responseCode land here. The
            // RemoteApiException thrown above is not an IOException, so it passes through
            // unchanged.
            throw RemoteApiException(RemoteFailReason.Unknown("network"), "falha de rede: ${e.message}")
        } finally {
            conn.disconnect()
        }
    }
}

/** Google's resumable upload protocol: PUT of a byte range, 308 + Range while incomplete. */
class HttpDriveUploadGateway : DriveUploadGateway {
    override fun uploadChunk(sessionUri: String, chunk: ByteArray, chunkStart: Long, totalSize: Long): DriveChunkResult =
        put(sessionUri, chunk, if (chunk.isEmpty()) "bytes */$totalSize" else "bytes $chunkStart-${chunkStart + chunk.size - 1}/$totalSize")

    override fun queryStatus(sessionUri: String, totalSize: Long): DriveChunkResult =
        put(sessionUri, ByteArray(0), "bytes */$totalSize")

    // A send that fails on the network or with 429/5xx counts as NotStarted: the runner resends it.
    private fun put(sessionUri: String, body: ByteArray, contentRange: String): DriveChunkResult {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(sessionUri).openConnection() as HttpURLConnection
            conn.requestMethod = "PUT"
            // Redirects are not followed, so a 308 reaches the when below as a status code.
            conn.instanceFollowRedirects = false
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            // Fixed-length streaming sets Content-Length and sends the body without buffering it
            // again, including the zero-length status query.
            conn.setFixedLengthStreamingMode(body.size)
            conn.setRequestProperty("Content-Range", contentRange)
            conn.outputStream.use { it.write(body) }
            when (val code = conn.responseCode) {
                200, 201 -> DriveChunkResult.Complete
                // A 308 carries the last stored byte, so Range bytes=0-524287 gives
                // Incomplete(524287). A missing or unparsable Range header means nothing is stored
                // yet and gives NotStarted.
                308 -> conn.getHeaderField("Range")?.substringAfterLast('-')?.toLongOrNull()
                    ?.let { DriveChunkResult.Incomplete(it) } ?: DriveChunkResult.NotStarted
                // 404 and 410 are both reported as an expired session.
                404, 410 -> DriveChunkResult.SessionExpired
                429, in 500..599 -> DriveChunkResult.NotStarted
                else -> throw RemoteApiException(RemoteFailReason.Unknown("drive_http_$code"), "Drive respondeu HTTP $code")
            }
        } catch (_: IOException) {
            // The RemoteApiException for other codes is not an IOException and escapes to the
            // caller.
            DriveChunkResult.NotStarted
        } finally {
            // conn stays null when parsing the URL or opening the connection fails, hence the safe
            // call.
            conn?.disconnect()
        }
    }
}

/** Opens a queued file: a content:// URI through the ContentResolver, else a path. */
class AndroidRemoteSource(private val context: Context) : RemoteSource {
    override fun open(item: RemoteUploadItem): InputStream =
        if (item.src.startsWith("content://")) {
            // A null stream from the resolver becomes FileNotFoundException, an IOException as
            // RemoteSource declares.
            context.contentResolver.openInputStream(Uri.parse(item.src)) ?: throw FileNotFoundException(item.src)
        } else {
            // Any other src is read as a file path, and a missing file throws
            // FileNotFoundException from the constructor.
            FileInputStream(item.src)
        }
}
