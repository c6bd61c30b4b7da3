/*
 * Checks three pure rules of the remote lane. resolveNightlyBatchGate decides whether a nightly
 * batch claims the day, continues or skips, based on Wi-Fi, configuration, attempt count, clock,
 * the last run day and an alarm trigger. shouldRunWatchdogRecovery decides whether a stalled queue
 * gets recovered. RemoteUrlPolicy accepts upload session URIs only over HTTPS on the upload host,
 * or on the loopback backend named by a system property.
 */
package com.dalvorio.app.remote

import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteRulesTest {
    /**
     * A time in the small hours local time lies inside the nightly window; noon on the same day
     * lies outside it.
     */
    private val night = ZonedDateTime.of(2026, 12, 17, 2, 30, 0, 0, ZoneId.of("America/Sao_Paulo"))
    private val noon = night.withHour(12)

    /**
     * The defaults describe a run that should go ahead: Wi-Fi, configured, first attempt, inside
     * the window, last run the day before, and not triggered by an alarm.
     */
    private fun gate(
        wifi: Boolean = true, configured: Boolean = true, attempt: Int = 0,
        now: ZonedDateTime = night, last: String? = "2026-12-16", alarm: Boolean = false,
    ) = resolveNightlyBatchGate(wifi, configured, attempt, now, last, alarm)

    @Test
    fun nightlyGateBranches() {
        // Going ahead claims the current local day, which is returned as the ISO date later stored
        // as the last run.
        assertEquals(NightlyBatchGate.ClaimAndProceed("2026-12-17"), gate())
        assertEquals(NightlyBatchGate.SkipNightlyDisabled, gate(configured = false))
        assertEquals(NightlyBatchGate.SkipNoWifi, gate(wifi = false))
        assertEquals(NightlyBatchGate.SkipOutsideWindow, gate(now = noon))
        // An alarm trigger overrides the window check.
        assertEquals(NightlyBatchGate.ClaimAndProceed("2026-12-17"), gate(now = noon, alarm = true))
        assertEquals(NightlyBatchGate.SkipAlreadyRanToday, gate(last = "2026-12-17"))
        // A retry (attempt 1) after today is already claimed continues whatever the hour, while a
        // retry on an unclaimed day still faces the window.
        assertEquals(NightlyBatchGate.ProceedContinuation, gate(attempt = 1, now = noon, last = "2026-12-17"))
        assertEquals(NightlyBatchGate.SkipOutsideWindow, gate(attempt = 1, now = noon))
    }

    @Test
    fun watchdogRecoversOnlyAStalledQueueOncePerNight() {
        val now = night.toEpochSecond()
        val windowStart = night.toLocalDate().atStartOfDay(night.zone).toEpochSecond()
        // A stalled snapshot: 3 pending items, the last store three hours back, no recovery yet,
        // and tonight's window start set.
        val stalled = WatchdogSnapshot(3, now - 3 * 3600, null, windowStart, now)
        assertTrue(shouldRunWatchdogRecovery(stalled))
        // Without a window start there is no recovery.
        assertFalse(shouldRunWatchdogRecovery(stalled.copy(todayWindowStartSeconds = null)))
        assertFalse(shouldRunWatchdogRecovery(stalled.copy(pendingQueuedCount = 0)))
        // A store ten minutes ago means the queue is still moving.
        assertFalse(shouldRunWatchdogRecovery(stalled.copy(lastStoredAtEpochSeconds = now - 600)))
        // A recovery after tonight's window start blocks another one, while one from before it
        // does not, so recovery runs at most once per night.
        assertFalse(shouldRunWatchdogRecovery(stalled.copy(lastWorkerRecoveryAtSeconds = windowStart + 60)))
        assertTrue(shouldRunWatchdogRecovery(stalled.copy(lastWorkerRecoveryAtSeconds = windowStart - 60)))
    }

    @Test
    fun sessionUrisMustBeGoogleUploadsOverHttpsOrTheConfiguredLoopbackBackend() {
        // Plain HTTP, other hosts and the loopback address are all refused until a backend is
        // configured.
        assertTrue(RemoteUrlPolicy.isAllowedGoogleSessionUri("https://www.googleapis.com/upload/drive/v3/files?upload_id=x"))
        assertFalse(RemoteUrlPolicy.isAllowedGoogleSessionUri("http://www.googleapis.com/upload/drive/v3/files?upload_id=x"))
        assertFalse(RemoteUrlPolicy.isAllowedGoogleSessionUri("https://evil.example/upload/x"))
        assertFalse(RemoteUrlPolicy.isAllowedGoogleSessionUri("http://127.0.0.1:8123/session/x"))
        // Only the exact configured host and port pass; another port on the same address fails.
        System.setProperty(RemoteEndpoint.BASE_URL_PROPERTY, "http://127.0.0.1:8123")
        try {
            assertTrue(RemoteUrlPolicy.isAllowedGoogleSessionUri("http://127.0.0.1:8123/session/x"))
            assertFalse(RemoteUrlPolicy.isAllowedGoogleSessionUri("http://127.0.0.1:9999/session/x"))
        } finally {
            System.clearProperty(RemoteEndpoint.BASE_URL_PROPERTY)
        }
    }
}
