package com.dalvorio.app.service

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.storage.StorageManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.dalvorio.app.core.model.FailReason
import com.dalvorio.app.core.model.FolderSelection
import com.dalvorio.app.core.model.MediaType
import com.dalvorio.app.core.model.RunState
import com.dalvorio.app.core.model.SelectionMode
import com.dalvorio.app.core.model.UsbCategorySelection
import com.dalvorio.app.data.drive.DriveMarkerResult
import com.dalvorio.app.data.history.UsbExecutionStatus
import com.dalvorio.app.data.history.UsbHistoryStore
import com.dalvorio.app.data.settings.AppSettings
import com.dalvorio.app.data.settings.DataStoreSettingsStore
import com.dalvorio.app.data.settings.KnownDrive
import com.dalvorio.app.stubs.MediaStoreStandIn
import com.dalvorio.app.stubs.UsbDriveStandIn
import com.dalvorio.app.ui.VolumeUiState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbBackupEngineTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private lateinit var phone: File
    private lateinit var usb: File
    private lateinit var media: MediaStoreStandIn
    private lateinit var settings: DataStoreSettingsStore

    @Before
    fun setUp() {
        phone = tmp.newFolder("phone")
        usb = File(tmp.root, "usb")
        put("DCIM/Camera/a.jpg", "photo A")
        put("DCIM/Camera/b.jpg", "photo B")
        put("DCIM/Camera/a-copy.jpg", "photo A")
        put("Movies/v.mp4", "video V!")
        put("Download/doc.pdf", "a document")
        media = MediaStoreStandIn.install(phone)
        UsbDriveStandIn.attach(ctx, usb)
        settings = DataStoreSettingsStore(ctx)
        runBlocking { settings.update { AppSettings(deviceName = "Moto") } }
    }

    private fun put(rel: String, text: String) = File(phone, rel).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun engine() =
        UsbBackupEngine(ctx, settings, UsbHistoryStore(File(ctx.filesDir, "history.json")), scope = CoroutineScope(Dispatchers.IO))

    private fun UsbBackupEngine.volume(): VolumeUiState = runBlocking { refresh().single() }

    private fun UsbBackupEngine.marked(): VolumeUiState = runBlocking {
        assertTrue(markDrive(volume()))
        volume()
    }

    private fun UsbBackupEngine.backup(volume: VolumeUiState): RunState = runBlocking {
        backupNow(volume)!!.join()
        runState.value
    }

    private fun deviceDir() = File(usb, "BACK YOU AAPP").listFiles()!!.single { it.name != ".dalvorio" }
    private fun control(name: String) = File(usb, "BACK YOU AAPP/.dalvorio").listFiles()!!.filter { it.name.startsWith(name) }

    @Test
    fun backupCopiesScopeOnceAliasesDuplicatesAndRecordsHistory() {
        val engine = engine()
        val volume = engine.marked()
        val seen = mutableListOf<RunState>()
        media.onOpen = { seen += engine.runState.value }

        assertEquals(RunState.Finished(3, 1, 0), engine.backup(volume))
        val dir = deviceDir()
        assertEquals("photo A", File(dir, "DCIM/Camera/a-copy.jpg").readText())
        assertEquals("video V!", File(dir, "Movies/v.mp4").readText())
        assertFalse(File(dir, "DCIM/Camera/a.jpg").exists())
        assertFalse(File(dir, "Download/doc.pdf").exists())
        val index = control("index-").single().readText()
        assertTrue(index.contains("DCIM/Camera/a.jpg") && index.contains("\"dalvorio.index/1\""))
        assertTrue(control("config-").single().readText().contains("\"folderName\":\"${dir.name}\""))
        assertTrue(dir.name.startsWith("Moto-"))
        assertTrue(control("journal-").isEmpty())
        val copying = seen.filterIsInstance<RunState.Copying>()
        assertEquals(seen.size, copying.size)
        assertEquals(mapOf(MediaType.PHOTO to 14L), copying.last().perCategoryBytesProtected)

        assertEquals(RunState.Finished(0, 4, 0), engine.backup(volume))
        val history = runBlocking { engine.history() }.getOrThrow()
        assertEquals(listOf(0, 3), history.executions.map { it.copied })
        assertEquals(UsbExecutionStatus.FINISHED, history.executions[0].status)
        val drive = history.drives.single()
        assertEquals((volume.markerResult as DriveMarkerResult.Found).marker.driveId, drive.driveId)
        assertEquals(3L, drive.protectedFiles)
        assertEquals(mapOf(MediaType.PHOTO to 14L, MediaType.VIDEO to 8L), drive.protectedBytesByCategory)
        assertTrue(drive.lastBackupAt != null && drive.firstBackupAt != null)
    }

    @Test
    fun cancelStopsBetweenFilesAndKeepsWhatWasCopied() {
        val engine = engine()
        val volume = engine.marked()
        var opened = 0
        media.onOpen = { if (++opened == 2) engine.cancel().also { assertEquals(RunState.Cancelling, engine.runState.value) } }

        assertEquals(RunState.Cancelled, engine.backup(volume))
        assertEquals(1, deviceDir().walkTopDown().count { it.isFile })
        assertEquals(2, control("index-").single().readText().split("\"srcRelPath\"").size - 1)
        assertEquals(UsbExecutionStatus.CANCELLED, runBlocking { engine.history() }.getOrThrow().executions.single().status)
    }

    @Test
    fun driveRemovedMidRunFailsDisconnected() {
        val engine = engine()
        val volume = engine.marked()
        var opened = 0
        media.onOpen = { if (++opened == 2) UsbDriveStandIn.detach(ctx, volume.ref.volumeUuid) }

        assertEquals(RunState.Failed(FailReason.DriveDisconnected), engine.backup(volume))
        assertEquals(UsbExecutionStatus.FAILED, runBlocking { engine.history() }.getOrThrow().executions.single().status)
        assertTrue(runBlocking { engine.refresh() }.isEmpty())
    }

    @Test
    fun interruptedRunLeavesJournalThatTheNextRunReplays() {
        val engine = engine()
        val volume = engine.marked()
        var opened = 0
        media.onOpen = { if (++opened == 2) media.revoked = true }

        assertEquals(RunState.Failed(FailReason.StorageAccessRevoked), engine.backup(volume))
        assertTrue(control("index-").isEmpty())
        assertEquals(2, control("journal-").single().readLines().count { it.contains("\"entry\"") })

        media.revoked = false
        assertEquals(RunState.Finished(2, 2, 0), engine.backup(volume))
        assertTrue(control("journal-").isEmpty())
    }

    @Test
    fun markerReadsFoundAbsentCorruptAndFailedMarkIsReported() {
        val engine = engine()
        assertEquals(DriveMarkerResult.Absent, engine.volume().markerResult)
        val marked = engine.marked()
        assertTrue(marked.markerResult is DriveMarkerResult.Found)
        File(usb, "BACK YOU AAPP/.dalvorio/drive.json").writeText("{not json")
        assertEquals(DriveMarkerResult.Corrupt, engine.volume().markerResult)

        File(usb, "BACK YOU AAPP").deleteRecursively()
        File(usb, "BACK YOU AAPP").writeText("a file where the folder goes")
        assertFalse(runBlocking { engine.markDrive(engine.volume()) })
        assertEquals(DriveMarkerResult.Absent, engine.volume().markerResult)
    }

    @Test
    fun restoreCopiesBackFilesThePhoneNoLongerHas() {
        val engine = engine()
        val volume = engine.marked()
        assertFalse(runBlocking { engine.restore(volume) })
        engine.backup(volume)
        File(phone, "DCIM/Camera/b.jpg").delete()

        assertTrue(runBlocking { engine.restore(volume) })
        assertEquals(RunState.Finished(1, 0, 0), runBlocking { withTimeout(10_000) { engine.runState.first { it is RunState.Finished || it is RunState.Failed } } })
        assertEquals("photo B", File(phone, "DCIM/Camera/b.jpg").readText())
    }

    @Test
    fun anotherInstallFindsTheDeviceOnTheDriveAndAdoptsIt() {
        val first = engine()
        val volume = first.marked()
        first.backup(volume)
        runBlocking { settings.update { it.copy(deviceId = null) } }

        val reinstall = engine()
        val candidates = runBlocking { reinstall.recoveryCandidates(volume) }
        assertEquals(deviceDir().name, candidates.single().device.folderName)
        assertTrue(runBlocking { reinstall.adopt(candidates.single()) })
        assertTrue(runBlocking { reinstall.recoveryCandidates(volume) }.isEmpty())
        assertEquals(RunState.Finished(0, 4, 0), reinstall.backup(volume))
    }

    @Test
    fun chosenFoldersAndCategoriesLimitTheScope() {
        runBlocking {
            settings.update {
                it.copy(
                    folderSelection = FolderSelection(SelectionMode.SELECTED_FOLDERS, listOf("DCIM", "Download")),
                    usbCategorySelection = UsbCategorySelection(photos = true, documents = true, chosen = true),
                )
            }
        }
        val engine = engine()
        assertEquals(RunState.Finished(3, 1, 0), engine.backup(engine.marked()))
        assertTrue(File(deviceDir(), "Download/doc.pdf").exists())
        assertFalse(File(deviceDir(), "Movies").exists())
    }

    @Test
    fun driveSeenUnderANewLabelKeepsTheOldOneAsAlias() {
        val engine = engine()
        val driveId = (engine.marked().markerResult as DriveMarkerResult.Found).marker.driveId
        val storage = shadowOf(ctx.getSystemService(StorageManager::class.java))
        storage.resetStorageVolumeList()
        UsbDriveStandIn.attach(ctx, usb, label = "FOTOS")

        assertEquals("FOTOS", engine.volume().ref.label)
        val drive = runBlocking { engine.history() }.getOrThrow().drives.single()
        assertEquals(listOf(driveId, "FOTOS", "PENDRIVE"), listOf(drive.driveId, drive.label) + drive.aliases)
        assertEquals(listOf(KnownDrive(driveId, "FOTOS")), runBlocking { settings.settings.first() }.knownDrives)
    }

    @Test
    fun ejectOpensStorageSettingsOnlyWhenSomethingHandlesThem() {
        assertEquals(EjectLaunchResult.Unavailable, openStorageSettingsForEject(ctx))
        val settingsApp = ComponentName("com.android.settings", "com.android.settings.Storage")
        shadowOf(ctx.packageManager).apply {
            addActivityIfNotPresent(settingsApp)
            addIntentFilterForActivity(settingsApp, IntentFilter(Settings.ACTION_INTERNAL_STORAGE_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        assertEquals(EjectLaunchResult.Launched, openStorageSettingsForEject(ctx))
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(ctx).nextStartedActivity.action)
    }
}
