/*
 * Runs one pass of the remote upload queue for a WorkManager worker. prepareRemoteRun reads
 * settings and the credential and decides whether a pass runs at all. processRemoteQueue merges
 * the saved queue with leftover checkpoints and adds new MediaStore items that scanNewMedia finds,
 * with their SHA-256 and size. It then hands the eligible entries to RemoteUploadRunner and
 * rewrites the queue and checkpoint files as progress arrives. MediaPolicy and the eligibility
 * functions decide which lane takes photos and videos, and runSerializedRemotePass keeps passes
 * that share a Mutex from overlapping.
 */
package com.dalvorio.app.remote

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.work.ListenableWorker
import androidx.work.Operation
import androidx.work.WorkInfo
import androidx.work.await
import com.dalvorio.app.core.model.MediaType
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

enum class RemoteLane { OFF, NORMAL, NIGHTLY }

/** Which lane takes each kind of media: photos on any network, videos in the nightly batch. */
data class MediaPolicy(val photos: RemoteLane = RemoteLane.NORMAL, val videos: RemoteLane = RemoteLane.NIGHTLY) {
    /**
     * Any media type other than photo or video maps to OFF and is never scanned or uploaded.
     */
    fun laneFor(type: MediaType): RemoteLane = when (type) {
        MediaType.PHOTO -> photos
        MediaType.VIDEO -> videos
        else -> RemoteLane.OFF
    }
}

/**
 * True when either kind uses the nightly lane; with the default policy the videos do.
 */
fun nightlyLaneActive(policy: MediaPolicy): Boolean =
    policy.photos == RemoteLane.NIGHTLY || policy.videos == RemoteLane.NIGHTLY

fun isEligibleForScan(type: MediaType, policy: MediaPolicy): Boolean = policy.laneFor(type) != RemoteLane.OFF

/**
 * With the default policy only photos qualify here.
 */
fun isEligibleForNormalUpload(entry: RemoteQueueEntry, policy: MediaPolicy): Boolean =
    policy.laneFor(entry.mediaType) == RemoteLane.NORMAL

// The nightly batch (Wi-Fi, charging or idle) also takes what the normal lane left pending.
fun isEligibleForNightlyUpload(entry: RemoteQueueEntry, policy: MediaPolicy): Boolean =
    policy.laneFor(entry.mediaType) != RemoteLane.OFF

sealed class RemoteRunPreparation {
    data class Ready(val settings: RemoteSettings, val credential: RemoteCredential, val mediaPolicy: MediaPolicy) : RemoteRunPreparation()
    data class Stop(val result: ListenableWorker.Result) : RemoteRunPreparation()
}

/** Remote off or unpaired: Stop(success) with no side effects; an unreadable credential: Stop(failure). */
suspend fun prepareRemoteRun(context: Context): RemoteRunPreparation {
    // Only the first value of the settings flow is read.
    val settings = DataStoreRemoteSettingsStore(context).settings.first()
    if (!settings.enabled) return RemoteRunPreparation.Stop(ListenableWorker.Result.success())
    val credential = try {
        AndroidRemoteCredentialStore(context).load()
    } catch (_: Exception) {
        return RemoteRunPreparation.Stop(ListenableWorker.Result.failure())
    } ?: return RemoteRunPreparation.Stop(ListenableWorker.Result.success())
    // The media policy is always the default one; the settings read above do not change it.
    return RemoteRunPreparation.Ready(settings, credential, MediaPolicy())
}

/**
 * Entries in these states are finished, and any other state after the run makes the pass ask for a
 * retry.
 */
private val DONE_STATES = setOf(RemoteItemState.STORED.name, RemoteItemState.SUPPRESSED.name, RemoteItemState.FAILED_PERMANENT.name)

/**
 * One queue pass: loads the queue (with the checkpoints of an interrupted pass), adds the phone's
 * new media of the kinds [preCheck] allows, uploads the entries [eligibilityFilter] picks and
 * persists every checkpoint. Retry while an entry is unfinished, failure when one failed for good.
 */
suspend fun processRemoteQueue(
    appContext: Context,
    ready: RemoteRunPreparation.Ready,
    shouldStop: () -> Boolean,
    preCheck: (MediaType, MediaPolicy) -> Boolean,
    eligibilityFilter: (RemoteQueueEntry, MediaPolicy) -> Boolean,
): ListenableWorker.Result {
    val queueStore = RemoteQueueStore(File(appContext.filesDir, RemoteSyncWorker.QUEUE_FILE_NAME))
    val checkpointStore = RemoteQueueStore(File(appContext.filesDir, RemoteSyncWorker.CHECKPOINT_FILE_NAME))
    val queue = LinkedHashMap<String, RemoteQueueEntry>()
    (queueStore.load() + checkpointStore.load()).forEach { queue[it.src] = it }
    for (type in listOf(MediaType.PHOTO, MediaType.VIDEO)) {
        if (!shouldStop() && preCheck(type, ready.mediaPolicy)) {
            // scanNewMedia skips each src already in the map, so a file is hashed only when it is
            // first seen.
            scanNewMedia(appContext, type) { it !in queue }.forEach { queue[it.src] = it }
        }
    }
    // Saving before any upload keeps newly scanned items even if the pass is killed.
    queueStore.save(queue.values.toList())

    val selected = queue.values.filter { eligibilityFilter(it, ready.mediaPolicy) }
    val checkpoints = LinkedHashMap<String, RemoteQueueEntry>()
    val runner = RemoteUploadRunner(HttpRemoteGateway(), HttpDriveUploadGateway(), AndroidRemoteSource(appContext), ready.credential)
    // Each checkpoint rewrites both files in full. The checkpoint file holds only this pass's
    // checkpointed entries, so after a killed pass the next load lays them over the queue.
    val finals = runner.run(
        selected,
        isCancelled = shouldStop,
        onCheckpoint = { entry ->
            checkpoints[entry.src] = entry
            checkpointStore.save(checkpoints.values.toList())
            queue[entry.src] = entry
            queueStore.save(queue.values.toList())
        },
        onItemUpdated = { queue[it.src] = it },
    )
    // The final entries replace queue entries by src; the checkpoint file is emptied only after
    // that save.
    finals.forEach { queue[it.src] = it }
    queueStore.save(queue.values.toList())
    checkpointStore.save(emptyList())

    return when {
        // Stopping or any unfinished entry gives retry, and this is checked before failure.
        shouldStop() || finals.any { it.state !in DONE_STATES } -> ListenableWorker.Result.retry()
        // zip pairs entries by position, so finals must come back in the order of selected. Only a
        // move into FAILED_PERMANENT during this pass fails the work; an entry that was already
        // FAILED_PERMANENT does not.
        finals.zip(selected).any { (after, before) ->
            after.state == RemoteItemState.FAILED_PERMANENT.name && before.state != after.state
        } -> ListenableWorker.Result.failure()
        else -> ListenableWorker.Result.success()
    }
}

/** MediaStore images or videos not yet queued ([isNew] by src), hashed for the backend's dedup. */
private fun scanNewMedia(context: Context, type: MediaType, isNew: (String) -> Boolean): List<RemoteQueueEntry> {
    val collection = if (type == MediaType.VIDEO) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val projection = arrayOf(
        MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.MediaColumns.RELATIVE_PATH,
    )
    val found = ArrayList<RemoteQueueEntry>()
    // A denied read (SecurityException) and a null cursor both give an empty list.
    val cursor = try {
        context.contentResolver.query(collection, projection, null, null, null)
    } catch (_: SecurityException) {
        null
    } ?: return found
    cursor.use { c ->
        while (c.moveToNext()) {
            val id = c.getLong(0)
            // The item's content URI, the collection URI with the row id appended, is the queue
            // key.
            val src = ContentUris.withAppendedId(collection, id).toString()
            if (!isNew(src)) continue
            // An item that cannot be opened is skipped; since it stays out of the queue, a later
            // scan tries it again.
            val (sha256, size) = try {
                context.contentResolver.openInputStream(Uri.parse(src))?.use(::sha256AndSize)
            } catch (_: IOException) {
                null
            } ?: continue
            // dst joins RELATIVE_PATH and DISPLAY_NAME. DATE_MODIFIED is in seconds, hence the ×
            // 1000, and a non-positive DATE_TAKEN becomes null.
            found += RemoteQueueEntry(
                src = src,
                dst = c.getString(5).orEmpty() + c.getString(1),
                sha256 = sha256,
                size = size,
                mime = c.getString(2) ?: "application/octet-stream",
                mtime = c.getLong(3) * 1000,
                takenAt = c.getLong(4).takeIf { it > 0 },
                mediaId = id,
                mediaType = type,
            )
        }
    }
    return found
}

/**
 * Reads the stream once in 64 KiB blocks, so the size and the hash come from the same bytes; the
 * hash is 64 lowercase hex characters.
 */
private fun sha256AndSize(input: InputStream): Pair<String, Long> {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    var size = 0L
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
        size += read
    }
    return digest.digest().joinToString("") { "%02x".format(it) } to size
}

/** Runs [block] holding [mutex]; when another pass holds it, returns [skippedResult] at once. */
suspend fun <T> runSerializedRemotePass(mutex: Mutex, skippedResult: () -> T, block: suspend () -> T): T {
    // tryLock never suspends, so an overlapping pass returns skippedResult at once instead of
    // waiting.
    if (!mutex.tryLock()) return skippedResult()
    try {
        return block()
    } finally {
        // The unlock runs even when block throws or is cancelled.
        mutex.unlock()
    }
}

/**
 * stopReason exists only from API 31 (S), so older devices report STOP_REASON_UNKNOWN.
 */
fun ListenableWorker.stopReasonCompat(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) stopReason else WorkInfo.STOP_REASON_UNKNOWN

/**
 * Suspends until the operation ends and returns its SUCCESS state; a failed operation throws from
 * await.
 */
suspend fun Operation.awaitOperation(): Operation.State.SUCCESS = await()

/** A refused promotion (e.g. background start limits) is reported and the work goes on. */
suspend fun tryPromoteRemoteWorkToForeground(promote: suspend () -> Unit, onFailure: (Exception) -> Unit) {
    try {
        promote()
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        onFailure(e)
    }
}
