/*
 * Checks the license coordinator when the license server, reached through a base URL set as a
 * system property, refuses requests. A status cached beforehand is returned by refreshStatus and
 * marked as shown offline, and payment info and payment history come back empty. A second
 * coordinator built from the same context sees the same device id and cached status. With nothing
 * cached, the display becomes UNAVAILABLE and offline.
 */
package com.dalvorio.app.license

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalvorio.app.stubs.LicenseServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseCoordinatorTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = LicenseServerStandIn()

    /**
     * The base URL is a JVM-wide property, so it is cleared after each test to keep it out of the
     * next one.
     */
    @After
    fun tearDown() {
        server.close()
        System.clearProperty(LicenseConfig.BASE_URL_PROPERTY)
    }

    @Test
    fun refusingServerKeepsTheCachedStatusShownOfflineWithNoPayments() = runBlocking {
        System.setProperty(LicenseConfig.BASE_URL_PROPERTY, server.baseUrl)
        val cached = LicenseStatus("expired", 1_600_000_000L, "assinatura vencida")
        // Saved with offline false, so a new coordinator starts out not showing cached-offline.
        LicenseStatusCache(context).save(cached, offline = false)
        val coordinator = LicenseCoordinatorFactory.create(context, LicenseIdentityStore(context))
        assertFalse(coordinator.isShowingCachedOffline())

        assertEquals(cached, coordinator.refreshStatus())
        assertTrue(coordinator.isShowingCachedOffline())
        assertNull(coordinator.paymentInfo())
        assertEquals(emptyList<PaymentHistoryItem>(), coordinator.payments())
        val deviceId = coordinator.deviceId()
        // The first request is the status query carrying this coordinator's device id, and three
        // requests reach the server across the calls above.
        assertTrue(server.requests.first().startsWith("/v1/license/status?device_id=$deviceId"))
        assertEquals(3, server.requests.size)

        // A new coordinator (the settings tab's) reads the same id and the cached status, offline.
        val again = LicenseCoordinatorFactory.create(context, LicenseIdentityStore(context))
        assertEquals(deviceId, again.deviceId())
        assertEquals(cached, again.cachedStatus())
        // toDisplay takes the current epoch seconds and the offline flag, and the flag carries
        // through to the display.
        assertTrue(again.cachedStatus().toDisplay(1_700_000_000L, again.isShowingCachedOffline()).isOffline)
    }

    @Test
    fun refusingServerWithNothingCachedShowsUnavailableOffline() = runBlocking {
        System.setProperty(LicenseConfig.BASE_URL_PROPERTY, server.baseUrl)
        val coordinator = LicenseCoordinatorFactory.create(context, LicenseIdentityStore(context))
        val status = coordinator.refreshStatus()
        assertNull(status)
        // toDisplay is also callable on a null status.
        val display = status.toDisplay(1_700_000_000L, coordinator.isShowingCachedOffline())
        assertEquals(LicenseStatusLabel.UNAVAILABLE, display.statusKey)
        assertTrue(display.isOffline)
    }
}
