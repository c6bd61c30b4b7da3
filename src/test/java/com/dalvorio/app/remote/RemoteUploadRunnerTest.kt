/*
 * Drives RemoteUploadRunner against in-memory versions of the upload session endpoint and the
 * backend gateway, with concurrency 1 so the call order is fixed. Entries are opened together in
 * one batch call, each ready item is sent in chunks to its session URI, and the ready items that
 * land are confirmed in one batch call. A duplicate is stored from the backend's answer without
 * sending bytes. The tests cover partial acknowledgements, session refresh, a completion whose
 * size does not match, failure classification with an attempt limit, and cancellation that leaves
 * a checkpoint.
 */
package com.dalvorio.app.remote

import com.dalvorio.app.core.model.MediaType
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteUploadRunnerTest {
    /**
     * Bytes per entry src, read back through the content opener passed to the runner.
     */
    private val content = mutableMapOf<String, ByteArray>()

    private fun entry(name: String, size: Int, attempts: Int = 0): RemoteQueueEntry {
        // The content depends on both index and name length, so entries differ from each other and
        // bytes written at the wrong offset change the result.
        content[name] = ByteArray(size) { (it * 31 + name.length).toByte() }
        return RemoteQueueEntry(src = name, dst = "DCIM/$name", sha256 = "sha-$name", size = size.toLong(), mime = "image/jpeg",
            mtime = 1L, mediaType = MediaType.PHOTO, attempts = attempts)
    }

    private fun uri(name: String) = "https://www.googleapis.com/upload/drive/v3/files?upload_id=$name"

    /** Google's side: keeps bytes per session; [script] overrides the next answers. */
    private inner class FakeDrive : DriveUploadGateway {
        /**
         * Bytes received per session URI.
         */
        val data = mutableMapOf<String, ByteArrayOutputStream>()
        /**
         * Every chunk call as a session URI and start offset, scripted ones included.
         */
        val sends = mutableListOf<Pair<String, Long>>()
        /**
         * Scripted replies, each consumed by one chunk call before the default behaviour applies.
         */
        val script = ArrayDeque<(String, ByteArray, Long) -> DriveChunkResult>()

        override fun uploadChunk(sessionUri: String, chunk: ByteArray, chunkStart: Long, totalSize: Long): DriveChunkResult {
            sends += sessionUri to chunkStart
            script.removeFirstOrNull()?.let { return it(sessionUri, chunk, chunkStart) }
            val buf = data.getOrPut(sessionUri) { ByteArrayOutputStream() }
            // A chunk is appended only when it starts at the current end, so resends of bytes
            // already held are ignored; the reply gives the index of the last held byte, which is
            // the size minus one.
            if (chunkStart == buf.size().toLong()) buf.write(chunk)
            return if (buf.size().toLong() == totalSize) DriveChunkResult.Complete else DriveChunkResult.Incomplete(buf.size() - 1L)
        }

        override fun queryStatus(sessionUri: String, totalSize: Long): DriveChunkResult = error("not resumed here")
    }

    private inner class FakeGateway(val drive: FakeDrive) : RemoteGateway {
        /**
         * Per-src override of the open outcome; a src without one gets a Ready session with 256
         * KiB chunks.
         */
        val opens = mutableMapOf<String, BatchOpenOutcome>()
        /**
         * Maps each upload id to its current session URI so completion can measure what reached
         * it; refreshSession rebinds it.
         */
        val sessionOf = mutableMapOf<String, String>()
        val batchOpens = mutableListOf<List<String>>()
        val batchCompletes = mutableListOf<List<String>>()
        val refreshes = mutableListOf<String>()
        /**
         * When set, every completion claims this size instead of the bytes actually held.
         */
        var claimedSize: Long? = null

        override fun batchOpenUpload(credential: RemoteCredential, items: List<RemoteUploadItem>): List<BatchOpenOutcome> {
            batchOpens += items.map { it.src }
            return items.map { item ->
                opens[item.src] ?: BatchOpenOutcome.Ok(OpenUploadResult.Ready("up-${item.src}", uri(item.src), 256 * 1024))
                    .also { sessionOf["up-${item.src}"] = uri(item.src) }
            }
        }

        override fun batchCompleteUpload(credential: RemoteCredential, uploadIds: List<String>): List<BatchCompleteOutcome> {
            batchCompletes += uploadIds
            return uploadIds.map {
                // The size is whatever the bound session holds, so completing an unfinished
                // session reports fewer bytes than the entry.
                val size = drive.data[sessionOf[it]]?.size()?.toLong() ?: 0L
                BatchCompleteOutcome.Ok(CompleteUploadResult("file-$it", claimedSize ?: size))
            }
        }

        override fun refreshSession(credential: RemoteCredential, uploadId: String): OpenUploadResult.Ready {
            refreshes += uploadId
            // A refreshed session gets a new URI, the id plus -2, so resent bytes land in a fresh
            // buffer.
            return OpenUploadResult.Ready(uploadId, uri("$uploadId-2"), 256 * 1024).also { sessionOf[uploadId] = it.sessionUri }
        }

        /**
         * These calls fail if reached, which shows the runner opens uploads only in batch and
         * never pings or reports health.
         */
        override fun openUpload(credential: RemoteCredential, item: RemoteUploadItem) = error("opened in batch")
        override fun ping(credential: RemoteCredential) = error("unused")
        override fun reportQueueHealth(credential: RemoteCredential, report: RemoteQueueHealthReport) = error("unused")
    }

    private val drive = FakeDrive()
    private val gateway = FakeGateway(drive)
    private val checkpoints = mutableListOf<RemoteQueueEntry>()

    /**
     * Each call builds a fresh runner with a fixed clock, over the shared drive, gateway and
     * checkpoint list, and keys the results by src.
     */
    private fun run(vararg entries: RemoteQueueEntry, isCancelled: () -> Boolean = { false }) =
        RemoteUploadRunner(gateway, drive, { content.getValue(it.src).inputStream() }, RemoteCredential("dev", "tok"),
            nowIso = { "2026-12-17T10:00:00Z" }, concurrency = 1)
            .run(entries.toList(), isCancelled, onCheckpoint = { checkpoints += it })
            .associateBy { it.src }

    @Test
    fun windowOpensInOneBatchStoresDuplicateResendsPartialAckAndCompletesInOneBatch() {
        gateway.opens["dup"] = BatchOpenOutcome.Ok(OpenUploadResult.Duplicate("up-dup", "held-file"))
        // The first chunk call keeps only 400 bytes and acknowledges through byte 399, so the
        // runner has to resend from offset 400.
        drive.script += { session, chunk, start ->
            drive.data.getOrPut(session) { ByteArrayOutputStream() }.write(chunk, 0, 400)
            DriveChunkResult.Incomplete(start + 399)
        }
        // partial comes first, so it takes the scripted reply; plain at 300000 bytes needs two 256
        // KiB chunks.
        val out = run(entry("partial", 1000), entry("dup", 10), entry("plain", 300_000))

        // All three entries were opened in a single batch call, in input order.
        assertEquals(listOf(listOf("partial", "dup", "plain")), gateway.batchOpens)
        // Only Ready uploads are completed; the duplicate never is.
        assertEquals(listOf(listOf("up-partial", "up-plain")), gateway.batchCompletes)
        // partial was sent at 0, then resent from the acknowledged 400.
        assertEquals(listOf(0L, 400L), drive.sends.filter { it.first == uri("partial") }.map { it.second })
        assertArrayEquals(content["partial"], drive.data[uri("partial")]!!.toByteArray())
        assertArrayEquals(content["plain"], drive.data[uri("plain")]!!.toByteArray())
        assertEquals(listOf("STORED"), out.values.map { it.state }.distinct())
        // The duplicate keeps the file id the backend already holds.
        assertEquals("held-file", out["dup"]!!.driveFileId)
        assertEquals("file-up-plain", out["plain"]!!.driveFileId)
        assertTrue(drive.sends.none { it.first == uri("dup") })
    }

    @Test
    fun expiredSessionIsRefreshedAndResentWhileAnInvalidConfirmationFails() {
        // The first chunk reports the session as expired, so the runner refreshes it and sends the
        // bytes again to the new URI.
        drive.script += { _, _, _ -> DriveChunkResult.SessionExpired }
        val stored = run(entry("expiring", 500))["expiring"]!!
        assertEquals(listOf("up-expiring"), gateway.refreshes)
        assertEquals("STORED", stored.state)
        // The refreshed URI holds the full 500 bytes.
        assertArrayEquals(content["expiring"], drive.data[uri("up-expiring-2")]!!.toByteArray())

        // The completion now claims 1 byte against 500 sent, so the runner rejects it as
        // transient, keeping the upload id but recording no file id.
        gateway.claimedSize = 1L
        val refused = run(entry("short", 500))["short"]!!
        assertEquals("FAILED_TRANSIENT", refused.state)
        assertEquals("up-short", refused.uploadId)
        assertEquals(null, refused.driveFileId)
    }

    @Test
    fun failuresAreClassifiedAndTransientOnesBecomePermanentAtTheLimit() {
        // DriveUnavailable is treated as retryable, TooLarge as not.
        val drop = BatchOpenOutcome.Failed(RemoteApiException(RemoteFailReason.DriveUnavailable, "drive fora"))
        gateway.opens["fresh"] = drop
        gateway.opens["worn"] = drop
        gateway.opens["big"] = BatchOpenOutcome.Failed(RemoteApiException(RemoteFailReason.TooLarge, "grande demais"))
        // worn already has 7 attempts, so one more failure reaches the limit.
        val out = run(entry("fresh", 5), entry("worn", 5, attempts = 7), entry("big", 5))

        // A first retryable failure stays transient, with attempts raised to 1.
        assertEquals("FAILED_TRANSIENT" to 1, out["fresh"]!!.let { it.state to it.attempts })
        // At 8 attempts a retryable reason turns permanent and keeps its error code, and lastError
        // records the count 8.
        assertEquals("FAILED_PERMANENT" to "drive_unavailable", out["worn"]!!.let { it.state to it.errorCode })
        assertTrue(out["worn"]!!.lastError!!.startsWith("desistiu após 8"))
        // TooLarge is permanent on the first try.
        assertEquals("FAILED_PERMANENT" to "too_large", out["big"]!!.let { it.state to it.errorCode })
        // With no Ready opens there is nothing to complete.
        assertTrue(gateway.batchCompletes.isEmpty())
    }

    @Test
    fun partialAckWithoutNewBytesUsesUpTheChunkAttempts() {
        // Each reply acknowledges only up to the chunk start, that is, no new bytes. Four replies
        // are scripted but only three sends happen, so three attempts per chunk is the limit.
        repeat(4) { drive.script += { _, _, start -> DriveChunkResult.Incomplete(start - 1) } }
        val out = run(entry("stuck", 500))["stuck"]!!
        assertEquals(3, drive.sends.size)
        // Running out of chunk attempts is recorded as a transient drive_unavailable failure.
        assertEquals("FAILED_TRANSIENT" to "drive_unavailable", out.state to out.errorCode)
    }

    @Test
    fun cancellationBetweenChunksKeepsTheCheckpoint() {
        // Cancellation turns true once the first chunk is out; 600000 bytes would need three
        // chunks, so the run stops with one chunk held.
        val out = run(entry("long", 600_000), isCancelled = { drive.sends.size >= 1 })["long"]!!
        assertEquals("UPLOADING", out.state)
        // bytesSent equals one 256 KiB chunk, and attempts stay 0 because cancelling is not
        // counted as a failure.
        assertEquals(256L * 1024, out.bytesSent)
        assertEquals(0, out.attempts)
        // The returned entry equals the last checkpoint passed to onCheckpoint, so the partial
        // progress is recorded.
        assertEquals(out, checkpoints.last())
        assertTrue(gateway.batchCompletes.isEmpty())
    }
}
