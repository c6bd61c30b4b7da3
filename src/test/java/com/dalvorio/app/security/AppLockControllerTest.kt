package com.dalvorio.app.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalvorio.app.security.AppLockController.DisableResult
import com.dalvorio.app.security.AppLockController.EnableResult
import com.dalvorio.app.security.AppLockController.VerifyResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLockControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var now = 1_000_000L
    private val controller = AppLockController(context, clock = { now })

    @Test
    fun enableVerifyChangeDisable() = runBlocking {
        assertEquals(VerifyResult.NotConfigured, controller.verify("1234"))
        assertEquals(DisableResult.NotConfigured, controller.disable("1234"))
        assertFalse(controller.settings.first().enabled)

        assertEquals(EnableResult.Success, controller.enableWithNewPin("7391"))
        assertTrue(controller.settings.first().enabled)
        assertEquals(VerifyResult.Incorrect, controller.verify("7390"))
        assertEquals(VerifyResult.Correct, controller.verify("7391"))
        val stored = context.dataDir.walk().filter { it.isFile }.toList()
        assertTrue(stored.any { it.name.startsWith("app_lock") })
        assertTrue(stored.none { "7391" in String(it.readBytes(), Charsets.ISO_8859_1) })

        // Change, as the settings screen does it: verify the current PIN, then store the new one.
        assertEquals(VerifyResult.Correct, controller.verify("7391"))
        assertEquals(EnableResult.Success, controller.enableWithNewPin("0246"))
        assertEquals(VerifyResult.Incorrect, controller.verify("7391"))
        assertEquals(VerifyResult.Correct, controller.verify("0246"))

        assertEquals(DisableResult.Incorrect, controller.disable("7391"))
        assertTrue(controller.settings.first().enabled)
        assertEquals(DisableResult.Success, controller.disable("0246"))
        assertFalse(controller.settings.first().enabled)
        assertEquals(VerifyResult.NotConfigured, controller.verify("0246"))
    }

    @Test
    fun repeatedWrongPinsBlockUntilTheBlockEnds() = runBlocking {
        controller.enableWithNewPin("1234")
        repeat(AppLockController.MAX_FAILED_ATTEMPTS - 1) { assertEquals(VerifyResult.Incorrect, controller.verify("0000")) }
        assertEquals(VerifyResult.Blocked(AppLockController.BLOCK_MS), controller.verify("0000"))
        now += 10_000
        // While blocked even the right PIN is refused, and disabling too.
        assertEquals(VerifyResult.Blocked(AppLockController.BLOCK_MS - 10_000), controller.verify("1234"))
        assertEquals(DisableResult.Incorrect, controller.disable("1234"))
        now += AppLockController.BLOCK_MS
        assertEquals(VerifyResult.Incorrect, controller.verify("0000"))
        assertEquals(VerifyResult.Correct, controller.verify("1234"))
        // A correct PIN resets the count: the next wrong one is not blocked.
        assertEquals(VerifyResult.Incorrect, controller.verify("0000"))
    }
}
