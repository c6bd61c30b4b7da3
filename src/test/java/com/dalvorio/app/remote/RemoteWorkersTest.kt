/*
 * Runs the remote lane's WorkManager workers under Robolectric against a local backend whose base
 * URL is set as a system property, with credentials in shared preferences and settings in a
 * DataStore. It covers the no-op path when remote is off or unpaired, and the heartbeat's ping,
 * recovery revision and queue health report. It also covers the nightly batch's foreground
 * promotion, day claim and upload, and a sync pass that scans media, stores content the backend
 * already holds and leaves videos queued for the nightly lane. Queue state is read back from the
 * queue file in filesDir between steps.
 */
package com.dalvorio.app.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.MediaStore
import androidx.concurrent.futures.ResolvableFuture
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.dalvorio.app.core.model.MediaType
import com.dalvorio.app.stubs.MediaStoreStandIn
import com.dalvorio.app.stubs.RemoteBackendStandIn
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class RemoteWorkersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The backend announces worker recovery revision 2, which the heartbeat is expected to apply
     * once.
     */
    private val backend = RemoteBackendStandIn(workerRecoveryRevision = 2)
    private val queueFile = File(context.filesDir, RemoteSyncWorker.QUEUE_FILE_NAME)

    /**
     * Each test starts with a test WorkManager, cleared remote settings and a stored device id and
     * token.
     */
    @Before
    fun setUp(): Unit = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        ShadowEnvironment.addExternalDir("sdcard") // the phone's shared storage, which the heartbeat's all-files check reads
        System.setProperty(RemoteEndpoint.BASE_URL_PROPERTY, backend.baseUrl)
        context.remoteSettingsDataStore.edit { it.clear() }
        // The stored device id and token make the device paired; the unpaired case clears them.
        context.getSharedPreferences(AndroidRemoteCredentialStore.PREFS, Context.MODE_PRIVATE).edit()
            .putString(AndroidRemoteCredentialStore.KEY_DEVICE_ID, "device-1")
            .putString(AndroidRemoteCredentialStore.KEY_TOKEN, "token-1")
            .commit()
    }

    @After
    fun tearDown() {
        System.clearProperty(RemoteEndpoint.BASE_URL_PROPERTY)
        backend.close()
    }

    /**
     * Remote is off by default; this sets the ENABLED flag.
     */
    private fun enableRemote() = runBlocking { context.remoteSettingsDataStore.edit { it[DataStoreRemoteSettingsStore.ENABLED] = true } }

    /**
     * Runs one worker directly, outside WorkManager's scheduling, and blocks on its result.
     */
    private inline fun <reified W : ListenableWorker> runWorker(): ListenableWorker.Result =
        TestListenableWorkerBuilder<W>(context).build().startWork().get()

    /**
     * States of all work under a unique name, used to see what the heartbeat enqueued.
     */
    private fun workState(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().map { it.state }

    @Test
    fun remoteOffOrUnpairedEveryWorkerSucceedsWithoutCallingTheBackend() {
        val success = ListenableWorker.Result.success()
        // All three workers run on each pass.
        fun runAll() = listOf(runWorker<RemoteSyncWorker>(), runWorker<NightlyMediaBatchWorker>(), runWorker<RemoteHeartbeatWorker>())
        assertEquals(List(3) { success }, runAll())
        enableRemote()
        // Remote enabled but with credentials cleared counts as unpaired.
        context.getSharedPreferences(AndroidRemoteCredentialStore.PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals(List(3) { success }, runAll())
        // Neither pass reaches the backend or creates a queue file.
        assertEquals(0, backend.pings.get())
        assertTrue(backend.healthReports.isEmpty())
        assertFalse(queueFile.exists())
    }

    @Test
    fun heartbeatPingsAppliesANewRecoveryRevisionOnceAndReportsQueueHealth() = runBlocking {
        enableRemote()
        // A single stored entry, so the health report should count one stored item and none
        // queued.
        val stored = RemoteQueueEntry(src = "content://media/external/images/media/9", dst = "DCIM/a.jpg", sha256 = "aa", size = 3,
            mime = "image/jpeg", mtime = 1, mediaType = MediaType.PHOTO, state = "STORED", updatedAt = "2026-12-17T10:00:00Z")
        RemoteQueueStore(queueFile).save(listOf(stored))

        assertEquals(ListenableWorker.Result.success(), runWorker<RemoteHeartbeatWorker>())
        assertEquals(1, backend.pings.get())
        assertEquals(2, DataStoreRemoteSettingsStore(context).settings.first().lastAppliedWorkerRecoveryRevision)
        // Applying the new revision enqueues the charging nightly work.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workState(NightlyMediaBatchWorker.CHARGING_WORK_NAME))
        val report = backend.healthReports.single()
        assertEquals(1, report["storedCount"]!!.jsonPrimitive.int)
        assertEquals(0, report["queuedCount"]!!.jsonPrimitive.int)

        // The charging work is cancelled so that a re-enqueue would show. It stays cancelled
        // because revision 2 is already applied, while the ping and the report still happen.
        WorkManager.getInstance(context).cancelUniqueWork(NightlyMediaBatchWorker.CHARGING_WORK_NAME).result.get()
        assertEquals(ListenableWorker.Result.success(), runWorker<RemoteHeartbeatWorker>())
        assertEquals(2, backend.pings.get())
        assertEquals(listOf(WorkInfo.State.CANCELLED), workState(NightlyMediaBatchWorker.CHARGING_WORK_NAME))
        assertEquals(2, backend.healthReports.size)
    }

    @Test
    fun nightlyBatchOnWifiPromotesToForegroundClaimsTheDayOnceAndUploadsTheQueue() = runBlocking {
        enableRemote()
        // Marks the active network as Wi-Fi, which the nightly gate requires.
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        // Each entry points at a file in cacheDir and carries the SHA-256 of its bytes as
        // lowercase hex.
        fun queued(name: String, bytes: ByteArray) = RemoteQueueEntry(src = File(context.cacheDir, name).apply { writeBytes(bytes) }.path,
            dst = "DCIM/$name", sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) },
            size = bytes.size.toLong(), mime = "video/mp4", mtime = 1, mediaType = MediaType.VIDEO)
        RemoteQueueStore(queueFile).save(listOf(queued("clip.mp4", ByteArray(2000) { 7 })))
        val promoted = mutableListOf<ForegroundInfo>()
        // An alarm-triggered first attempt, so the gate skips the window check; the foreground
        // updater records each promotion and completes at once.
        fun nightly() = TestListenableWorkerBuilder<NightlyMediaBatchWorker>(context)
            .setInputData(workDataOf(NightlyMediaBatchWorker.KEY_TRIGGERED_BY_ALARM to true)).setRunAttemptCount(0)
            .setForegroundUpdater { _, _, info -> promoted += info; ResolvableFuture.create<Void>().apply { set(null) } }
            .build().startWork().get()

        assertEquals(ListenableWorker.Result.success(), nightly())
        // One foreground promotion per run.
        assertEquals(1, promoted.size)
        // The run claims today's local date.
        assertEquals(LocalDate.now().toString(), DataStoreRemoteSettingsStore(context).settings.first().lastNightlyBatchLocalDate)
        val clip = RemoteQueueStore(queueFile).load().single()
        // The clip is stored, and its file id matches what the backend returns for the same bytes.
        assertEquals("STORED" to backend.hold(File(clip.src).readBytes()), clip.state to clip.driveFileId)

        // An entry added after the day is claimed stays QUEUED on a second run that day, although
        // the run still succeeds.
        RemoteQueueStore(queueFile).save(listOf(clip, queued("later.mp4", ByteArray(10) { 3 })))
        assertEquals(ListenableWorker.Result.success(), nightly())
        assertEquals("QUEUED", RemoteQueueStore(queueFile).load().last().state)
    }

    @Test
    fun syncPassStoresHeldContentWithItsFileIdAndUploadsNewContent() {
        enableRemote()
        // Files written under this root are served as MediaStore contents.
        val media = MediaStoreStandIn.install(File(context.cacheDir, "media"))
        val held = File(media.root, "DCIM/Camera/held.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(5000) { it.toByte() }) }
        val fresh = File(media.root, "DCIM/Camera/fresh.jpg").apply { writeBytes(ByteArray(300_000) { (it / 7).toByte() }) }
        // A video, which the sync pass leaves for the nightly lane.
        File(media.root, "Movies/filme.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(800) { 9 }) }
        // The backend holds these bytes before the pass, so held.jpg should be stored under the
        // existing id.
        val heldId = backend.hold(held.readBytes())

        assertEquals(ListenableWorker.Result.success(), runWorker<RemoteSyncWorker>())
        val entries = RemoteQueueStore(queueFile).load()
        val queue = entries.associateBy { it.dst }
        // Each item once, from its own collection; videos wait for the nightly lane on this network.
        assertEquals(
            listOf(
                listOf("DCIM/Camera/fresh.jpg", MediaType.PHOTO, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), "STORED"),
                listOf("DCIM/Camera/held.jpg", MediaType.PHOTO, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), "STORED"),
                listOf("Movies/filme.mp4", MediaType.VIDEO, MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(), "QUEUED"),
            ),
            entries.map { listOf(it.dst, it.mediaType, it.src.substringBeforeLast('/'), it.state) }.sortedBy { it[0] as String },
        )
        // held.jpg takes the id the backend already had.
        assertEquals("STORED" to heldId, queue["DCIM/Camera/held.jpg"]!!.let { it.state to it.driveFileId })
        assertEquals("STORED", queue["DCIM/Camera/fresh.jpg"]!!.state)
        // fresh.jpg was uploaded and got a new id, which the backend then returns for its bytes.
        assertNotEquals(heldId, queue["DCIM/Camera/fresh.jpg"]!!.driveFileId)
        assertEquals(queue["DCIM/Camera/fresh.jpg"]!!.driveFileId, backend.hold(fresh.readBytes()))
    }
}
