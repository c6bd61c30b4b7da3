/*
 * Holds the data types and contracts of remote upload. They include the persisted queue entry and
 * the item sent to the backend, plus the states, failure reasons and result types the gateways
 * return. Also here are the gateway and source interfaces, the chunk-size rule and the JSON file
 * store. RemoteQueueEntry carries both the file's identity (path, hash, size, times) and its
 * upload progress (session, bytes sent, attempts, errors). Failure reasons map to and from the
 * backend's error codes through one table, and all remote JSON goes through remoteJson.
 */
package com.dalvorio.app.remote

import com.dalvorio.app.core.model.MediaType
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** One file of the remote queue; [state] holds a [RemoteItemState] name. */
@Serializable
data class RemoteQueueEntry(
    val src: String,
    val dst: String,
    val sha256: String,
    val size: Long,
    val mime: String,
    val mtime: Long,
    val takenAt: Long? = null,
    val mediaId: Long? = null,
    val mediaType: MediaType,
    val state: String = RemoteItemState.QUEUED.name,
    val uploadId: String? = null,
    val sessionUri: String? = null,
    val chunkBytes: Int? = null,
    val bytesSent: Long = 0L,
    val driveFileId: String? = null,
    val lastError: String? = null,
    val errorCode: String? = null,
    val attempts: Int = 0,
    val updatedAt: String? = null,
)

@Serializable
data class RemoteUploadItem(
    val src: String,
    val dst: String,
    val sha256: String,
    val size: Long,
    val mime: String,
    val mtime: Long,
    val takenAt: Long?,
    val mediaId: Long?,
    val mediaType: MediaType,
)

/**
 * Entries store these as names, so renaming a constant leaves stored entries matching no state.
 */
enum class RemoteItemState { QUEUED, OPENING, UPLOADING, COMPLETING, STORED, SUPPRESSED, FAILED_TRANSIENT, FAILED_PERMANENT }

sealed class RemoteFailReason {
    /**
     * Keeps the raw code it came from; as a data class, two Unknown values with the same detail
     * are equal.
     */
    data class Unknown(val detail: String) : RemoteFailReason()
    data object InvalidPayload : RemoteFailReason()
    data object TooLarge : RemoteFailReason()
    data object DeviceRevoked : RemoteFailReason()
    data object RemoteDeletedSuppressed : RemoteFailReason()
    data object DriveUnavailable : RemoteFailReason()
}

/**
 * The table is read both ways, so each code must stay unique; Unknown has no entry.
 */
private val REASON_CODES = mapOf(
    RemoteFailReason.InvalidPayload to "invalid_payload",
    RemoteFailReason.TooLarge to "too_large",
    RemoteFailReason.DeviceRevoked to "device_revoked",
    RemoteFailReason.RemoteDeletedSuppressed to "remote_deleted_suppressed",
    RemoteFailReason.DriveUnavailable to "drive_unavailable",
)

/**
 * Any Unknown, whatever its detail, collapses to "unknown".
 */
fun coarseReasonCode(reason: RemoteFailReason): String = REASON_CODES[reason] ?: "unknown"

/** The backend's error code back to its reason; codes it does not name stay [RemoteFailReason.Unknown]. */
internal fun reasonForCode(code: String): RemoteFailReason =
    REASON_CODES.entries.firstOrNull { it.value == code }?.key ?: RemoteFailReason.Unknown(code)

/**
 * The reason is kept apart from the message, which is human-readable text.
 */
class RemoteApiException(val reason: RemoteFailReason, message: String) : Exception(message)

sealed class OpenUploadResult {
    data class Duplicate(val uploadId: String, val driveFileId: String) : OpenUploadResult()
    data class Ready(val uploadId: String, val sessionUri: String, val chunkBytes: Int?) : OpenUploadResult()
}

data class CompleteUploadResult(val driveFileId: String, val verifiedSize: Long)

sealed class BatchOpenOutcome {
    data class Ok(val result: OpenUploadResult) : BatchOpenOutcome()
    data class Failed(val error: RemoteApiException) : BatchOpenOutcome()
    data object NotProcessed : BatchOpenOutcome()
}

sealed class BatchCompleteOutcome {
    data class Ok(val result: CompleteUploadResult) : BatchCompleteOutcome()
    data class Failed(val error: RemoteApiException) : BatchCompleteOutcome()
    data object NotProcessed : BatchCompleteOutcome()
}

sealed class DriveChunkResult {
    data object NotStarted : DriveChunkResult()
    data object Complete : DriveChunkResult()
    /**
     * This is the index of the last stored byte, so the next unsent byte is at this value plus
     * one.
     */
    data class Incomplete(val receivedUpToInclusive: Long) : DriveChunkResult()
    data object SessionExpired : DriveChunkResult()
}

/**
 * Carries a whole queue entry describing where the interrupted item stood.
 */
class RemoteUploadInterrupted(val checkpoint: RemoteQueueEntry) : RuntimeException("upload remoto cancelado")

class SessionExpiredRestart : RuntimeException("sessão de upload expirada")

object RemoteUploadRunnerDefaults {
    /**
     * 256 KiB is 262 144 bytes.
     */
    private const val GRANULE = 256 * 1024
    const val DEFAULT = 8 * 1024 * 1024
    private const val MAX = 64 * 1024 * 1024

    /** Google takes chunks in multiples of 256 KiB: a missing or odd size becomes a valid one. */
    fun normalizeChunkBytes(chunkBytes: Int?): Int {
        // Null, zero or a negative size gives the 8 MiB default.
        if (chunkBytes == null || chunkBytes <= 0) return DEFAULT
        // Example: 1 000 000 becomes 3 × 262 144 = 786 432. 100 000 rounds down to 0 and is lifted
        // to one granule, 262 144. 100 MiB is capped at 64 MiB first.
        return (chunkBytes.coerceAtMost(MAX) / GRANULE).coerceAtLeast(1) * GRANULE
    }
}

data class RemoteCredential(val deviceId: String, val token: String)

data class PingResult(val workerRecoveryRevision: Int)

interface RemoteGateway {
    fun ping(credential: RemoteCredential): PingResult
    fun reportQueueHealth(credential: RemoteCredential, report: RemoteQueueHealthReport)
    fun openUpload(credential: RemoteCredential, item: RemoteUploadItem): OpenUploadResult
    fun batchOpenUpload(credential: RemoteCredential, items: List<RemoteUploadItem>): List<BatchOpenOutcome>
    fun refreshSession(credential: RemoteCredential, uploadId: String): OpenUploadResult.Ready
    fun batchCompleteUpload(credential: RemoteCredential, uploadIds: List<String>): List<BatchCompleteOutcome>
}

interface DriveUploadGateway {
    fun uploadChunk(sessionUri: String, chunk: ByteArray, chunkStart: Long, totalSize: Long): DriveChunkResult
    fun queryStatus(sessionUri: String, totalSize: Long): DriveChunkResult
}

fun interface RemoteSource {
    @Throws(IOException::class)
    fun open(item: RemoteUploadItem): InputStream
}

/**
 * explicitNulls = false leaves null fields out of encoded bodies and lets absent nullable fields
 * decode as null.
 */
internal val remoteJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

/** The queue as a JSON list in [file]; saved through a temporary file and a rename. */
class RemoteQueueStore(private val file: File) {
    /**
     * A missing file is an empty queue; a file that does not decode throws the serialization
     * exception to the caller.
     */
    fun load(): List<RemoteQueueEntry> =
        if (file.exists()) remoteJson.decodeFromString(file.readText()) else emptyList()

    fun save(entries: List<RemoteQueueEntry>) {
        // The temporary file sits beside the target, so the rename stays within one directory.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(remoteJson.encodeToString(entries))
        // A failed rename throws, so a caller never takes an unsaved queue as written.
        if (!tmp.renameTo(file)) throw IOException("não foi possível gravar ${file.name}")
    }
}
