package com.dalvorio.app.remote

import android.content.ContentProvider
import android.content.ContentUris
import org.robolectric.Shadows.shadowOf
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.concurrent.futures.ResolvableFuture
import androidx.work.ForegroundInfo
import androidx.work.workDataOf
import java.security.MessageDigest
import java.time.LocalDate
import android.provider.MediaStore
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalvorio.app.core.model.MediaType
import com.dalvorio.app.stubs.RemoteBackendStandIn
import java.io.File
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities

/** MediaStore's image rows as the scan reads them; their bytes are registered with the resolver. */
class FakeMediaProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(projection).apply {
            if ("images" in uri.pathSegments) images.forEach { (id, file) ->
                addRow(projection!!.map { col ->
                    mapOf("_id" to id, "_display_name" to file.name, "mime_type" to "image/jpeg", "date_modified" to 1_700_000_000L,
                        "datetaken" to 0L, "relative_path" to "DCIM/Camera/")[col]
                })
            }
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        val images = linkedMapOf<Long, File>()
    }
}

@RunWith(RobolectricTestRunner::class)
class RemoteWorkersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = RemoteBackendStandIn(workerRecoveryRevision = 2)
    private val queueFile = File(context.filesDir, RemoteSyncWorker.QUEUE_FILE_NAME)

    @Before
    fun setUp() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        ShadowEnvironment.addExternalDir("sdcard") // the phone's shared storage, which the heartbeat's all-files check reads
        System.setProperty(RemoteEndpoint.BASE_URL_PROPERTY, backend.baseUrl)
        context.remoteSettingsDataStore.edit { it.clear() }
        context.getSharedPreferences(AndroidRemoteCredentialStore.PREFS, Context.MODE_PRIVATE).edit()
            .putString(AndroidRemoteCredentialStore.KEY_DEVICE_ID, "device-1")
            .putString(AndroidRemoteCredentialStore.KEY_TOKEN, "token-1")
            .commit()
        FakeMediaProvider.images.clear()
    }

    @After
    fun tearDown() {
        System.clearProperty(RemoteEndpoint.BASE_URL_PROPERTY)
        backend.close()
    }

    private fun enableRemote() = runBlocking { context.remoteSettingsDataStore.edit { it[DataStoreRemoteSettingsStore.ENABLED] = true } }

    private inline fun <reified W : ListenableWorker> runWorker(): ListenableWorker.Result =
        TestListenableWorkerBuilder<W>(context).build().startWork().get()

    private fun workState(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().map { it.state }

    @Test
    fun remoteOffEveryWorkerSucceedsWithoutCallingTheBackend() {
        val success = ListenableWorker.Result.success()
        assertEquals(success, runWorker<RemoteSyncWorker>())
        assertEquals(success, runWorker<NightlyMediaBatchWorker>())
        assertEquals(success, runWorker<RemoteHeartbeatWorker>())
        assertEquals(0, backend.pings.get())
        assertTrue(backend.healthReports.isEmpty())
        assertFalse(queueFile.exists())
    }

    @Test
    fun heartbeatPingsAppliesANewRecoveryRevisionOnceAndReportsQueueHealth() = runBlocking {
        enableRemote()
        val stored = RemoteQueueEntry(src = "content://media/external/images/media/9", dst = "DCIM/a.jpg", sha256 = "aa", size = 3,
            mime = "image/jpeg", mtime = 1, mediaType = MediaType.PHOTO, state = "STORED", updatedAt = "2026-12-17T10:00:00Z")
        RemoteQueueStore(queueFile).save(listOf(stored))

        assertEquals(ListenableWorker.Result.success(), runWorker<RemoteHeartbeatWorker>())
        assertEquals(1, backend.pings.get())
        assertEquals(2, DataStoreRemoteSettingsStore(context).settings.first().lastAppliedWorkerRecoveryRevision)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workState(NightlyMediaBatchWorker.CHARGING_WORK_NAME))
        val report = backend.healthReports.single()
        assertEquals(1, report["storedCount"]!!.jsonPrimitive.int)
        assertEquals(0, report["queuedCount"]!!.jsonPrimitive.int)

        WorkManager.getInstance(context).cancelUniqueWork(NightlyMediaBatchWorker.CHARGING_WORK_NAME).result.get()
        assertEquals(ListenableWorker.Result.success(), runWorker<RemoteHeartbeatWorker>())
        assertEquals(2, backend.pings.get())
        assertEquals(listOf(WorkInfo.State.CANCELLED), workState(NightlyMediaBatchWorker.CHARGING_WORK_NAME))
        assertEquals(2, backend.healthReports.size)
    }

    @Test
    fun nightlyBatchOnWifiPromotesToForegroundClaimsTheDayOnceAndUploadsTheQueue() = runBlocking {
        enableRemote()
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        fun queued(name: String, bytes: ByteArray) = RemoteQueueEntry(src = File(context.cacheDir, name).apply { writeBytes(bytes) }.path,
            dst = "DCIM/$name", sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) },
            size = bytes.size.toLong(), mime = "video/mp4", mtime = 1, mediaType = MediaType.VIDEO)
        RemoteQueueStore(queueFile).save(listOf(queued("clip.mp4", ByteArray(2000) { 7 })))
        val promoted = mutableListOf<ForegroundInfo>()
        fun nightly() = TestListenableWorkerBuilder<NightlyMediaBatchWorker>(context)
            .setInputData(workDataOf(NightlyMediaBatchWorker.KEY_TRIGGERED_BY_ALARM to true)).setRunAttemptCount(0)
            .setForegroundUpdater { _, _, info -> promoted += info; ResolvableFuture.create<Void>().apply { set(null) } }
            .build().startWork().get()

        assertEquals(ListenableWorker.Result.success(), nightly())
        assertEquals(1, promoted.size)
        assertEquals(LocalDate.now().toString(), DataStoreRemoteSettingsStore(context).settings.first().lastNightlyBatchLocalDate)
        val clip = RemoteQueueStore(queueFile).load().single()
        assertEquals("STORED" to backend.hold(File(clip.src).readBytes()), clip.state to clip.driveFileId)

        RemoteQueueStore(queueFile).save(listOf(clip, queued("later.mp4", ByteArray(10) { 3 })))
        assertEquals(ListenableWorker.Result.success(), nightly())
        assertEquals("QUEUED", RemoteQueueStore(queueFile).load().last().state)
    }

    @Test
    fun syncPassStoresHeldContentWithItsFileIdAndUploadsNewContent() {
        enableRemote()
        val held = File(context.cacheDir, "held.jpg").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        val fresh = File(context.cacheDir, "fresh.jpg").apply { writeBytes(ByteArray(300_000) { (it / 7).toByte() }) }
        FakeMediaProvider.images[1L] = held
        FakeMediaProvider.images[2L] = fresh
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, "media")
        FakeMediaProvider.images.forEach { (id, file) ->
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        }
        val heldId = backend.hold(held.readBytes())

        assertEquals(ListenableWorker.Result.success(), runWorker<RemoteSyncWorker>())
        val queue = RemoteQueueStore(queueFile).load().associateBy { it.mediaId }
        assertEquals("STORED" to heldId, queue[1L]!!.let { it.state to it.driveFileId })
        assertEquals("DCIM/Camera/held.jpg", queue[1L]!!.dst)
        assertEquals("STORED", queue[2L]!!.state)
        assertNotEquals(heldId, queue[2L]!!.driveFileId)
        assertEquals(queue[2L]!!.driveFileId, backend.hold(fresh.readBytes()))
    }
}
