package com.dalvorio.app.ui

import com.dalvorio.app.core.model.FailReason
import com.dalvorio.app.core.model.RunState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeDecisionsTest {
    private val copying = RunState.Copying(1, 4, "a.jpg", 10L, 40L, false, emptyMap())

    @Test
    fun homeCtaPrefersBackupOnlyWhenIdle() {
        assertEquals(HomeCta.BACKUP_NOW, decideHomeCta(hasMarkedVolume = true, hasUnmarkedVolume = true, isRunning = false))
        assertEquals(HomeCta.MARK_DRIVE, decideHomeCta(hasMarkedVolume = true, hasUnmarkedVolume = true, isRunning = true))
        assertEquals(HomeCta.NONE, decideHomeCta(hasMarkedVolume = true, hasUnmarkedVolume = false, isRunning = true))
    }

    @Test
    fun cancelButtonFollowsRunAndLocalRequest() {
        assertEquals(CancelBackupButtonState.ENABLED, decideCancelBackupButtonState(copying, false))
        assertEquals(CancelBackupButtonState.CANCELLING, decideCancelBackupButtonState(copying, true))
        assertEquals(CancelBackupButtonState.CANCELLING, decideCancelBackupButtonState(RunState.Cancelling, false))
        assertEquals(CancelBackupButtonState.HIDDEN, decideCancelBackupButtonState(RunState.Cancelled, true))
        assertEquals(CancelBackupButtonState.HIDDEN, decideCancelBackupButtonState(RunState.Idle, false))
    }

    @Test
    fun ejectIsBlockedWhileRunOrCancelInFlight() {
        assertFalse(canSafelyEject(copying))
        assertFalse(canSafelyEject(RunState.Cancelling))
        assertTrue(canSafelyEject(RunState.Failed(FailReason.DriveFull)))
        assertTrue(canSafelyEject(RunState.Idle))
    }

    @Test
    fun folderDisplaySplitsLeafFromParent() {
        assertEquals("b" to "a", splitFolderDisplay("/a/b/"))
        assertEquals("c" to "DCIM/a", splitFolderDisplay("DCIM/a/c"))
        assertEquals("Camera" to null, splitFolderDisplay("Camera"))
    }
}
