/*
 * Runs end-to-end USB backup scenarios on the real app under Robolectric: mark a drive and back
 * up, cancel mid-run, restore to the phone, and adopt an existing device id after a reinstall.
 * Each test seeds onboarding, phone media and a plugged-in drive through the harness h, launches
 * the activity and taps by string resource. It then checks the engine's runState and the files on
 * disk. backedUpEarlier runs a separate UsbBackupEngine over the same stores before launch, so the
 * app starts with a drive that already holds this phone's backup.
 */
package com.dalvorio.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.dalvorio.app.R
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.dalvorio.app.core.model.RunState
import com.dalvorio.app.data.settings.AppSettings
import com.dalvorio.app.data.settings.resolvedDeviceName
import kotlinx.coroutines.flow.first
import com.dalvorio.app.service.UsbBackupEngine
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UsbFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val h by lazy { AppHarness(compose) }

    @After
    fun close() = h.close()
    /**
     * Two photos in one folder and one video, so a run covers both images and video.
     */
    private val files = arrayOf("DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg", "Movies/c.mp4")

    /**
     * Only file names count, so the checks do not depend on the folder layout the engine writes on
     * the drive.
     */
    private fun driveFiles() = h.drive.walkTopDown().filter { it.isFile }.map { it.name }.toSet()

    @Test
    fun markBackUpThenActivityShowsTheRun() {
        h.onboarded()
        h.media(*files)
        h.attachDrive()
        h.launch()
        h.waitForText(R.string.home_drive_unknown)
        h.click(R.string.home_cta_mark_drive)
        h.waitForText(R.string.home_marked)
        h.click(R.string.home_cta_backup_now)
        // Waits on the engine state before checking the UI, so the message is checked only after
        // the run has really ended.
        h.waitFor { h.graph.engine.runState.value is RunState.Finished }
        h.waitForText(R.string.home_all_protected_message)
        h.text(R.string.home_usage_space_title).assertExists()
        // containsAll rather than equality, so other files on the drive do not fail the check.
        assertTrue(driveFiles().containsAll(listOf("a.jpg", "b.jpg", "c.mp4")))
        // No storage settings screen on this host: eject says so.
        h.click(R.string.home_eject_drive)
        h.waitForText(R.string.home_eject_unavailable)

        h.tab(R.string.tab_activity)
        h.waitForText(R.string.activity_summary_title)
        // One backup was run, so the summary must show one execution.
        h.text(R.string.activity_summary_executions, 1).assertExists()
    }

    @Test
    fun cancelStopsTheRunAndKeepsWhatWasCopied() {
        h.onboarded()
        val release = CountDownLatch(1)
        // The onOpen hook blocks the read of b.jpg for up to 10 seconds. This keeps the run active
        // while cancel is tapped. The assertions below assume a.jpg is copied before b.jpg and
        // c.mp4 after it.
        h.media(*files).onOpen = { if (it.endsWith("b.jpg")) release.await(10, TimeUnit.SECONDS) }
        h.attachDrive()
        h.launch()
        h.waitForText(R.string.home_drive_unknown)
        h.click(R.string.home_cta_mark_drive)
        h.waitForText(R.string.home_marked)
        h.click(R.string.home_cta_backup_now)
        h.waitForText(R.string.home_cancel_backup)
        h.click(R.string.home_cancel_backup)
        // Released only after the cancel tap, so the blocked read returns and the engine sees the
        // cancellation before it reaches c.mp4.
        release.countDown()
        h.waitFor { h.graph.engine.runState.value == RunState.Cancelled }
        h.waitForText(R.string.home_status_cancelled)
        assertTrue("a.jpg" in driveFiles())
        assertFalse("c.mp4" in driveFiles())
    }

    /** An earlier session backed this phone up to the drive; returns the phone's device id. */
    private fun backedUpEarlier(): String = runBlocking {
        h.onboarded()
        h.media(*files)
        h.attachDrive()
        // A second engine over the same settings and history stores, so the drive mark and device
        // id it writes are what the launched app later reads.
        val earlier = UsbBackupEngine(h.app, h.graph.settingsStore, h.graph.historyStore)
        // single() requires exactly one attached drive; refresh is called again for backupNow so
        // it gets a fresh volume after the mark.
        earlier.markDrive(earlier.refresh().single())
        // backupNow gives a nullable job; !! fails the setup if no run started, and join waits for
        // the copy to finish.
        earlier.backupNow(earlier.refresh().single())!!.join()
        h.graph.settingsStore.settings.first().deviceId!!
    }

    @Test
    fun restoreCopiesTheBackupBackToThePhone() {
        backedUpEarlier()
        // Removes the first photo from the phone so the restore has something to bring back.
        val lost = File(h.phone, files[0]).apply { delete() }
        h.launch()
        h.tab(R.string.tab_restore)
        // The free-space text built from the drive's own freeBytes shows that the Restore tab has
        // loaded this drive.
        h.waitForText(R.string.home_free_space, formatBytesHuman(h.graph.engine.volumes.value.single().ref.freeBytes))
        h.click(R.string.home_restore)
        h.waitFor { h.graph.engine.runState.value is RunState.Finished }
        // The restored file must hold exactly the text the seeded file had.
        assertEquals("conteúdo de ${files[0]}", lost.readText())
    }

    @Test
    fun reinstalledPhoneAdoptsItsDeviceFoundOnTheDrive() {
        val id = backedUpEarlier()
        // Clearing only the device id makes the app look reinstalled while the drive still holds
        // the earlier backup.
        runBlocking { h.graph.settingsStore.update { it.copy(deviceId = null) } }
        h.launch()
        h.waitForShown(R.string.recovery_title)
        // Matches the entry showing the default device name and clicks it through the semantics
        // action, which calls the click handler directly without touch input.
        h.find(hasText(resolvedDeviceName(AppSettings()), substring = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        h.waitForShown(R.string.home_marked)
        // Adopting the found device must restore the exact id the earlier session used.
        assertEquals(id, runBlocking { h.graph.settingsStore.settings.first().deviceId })
    }
}
