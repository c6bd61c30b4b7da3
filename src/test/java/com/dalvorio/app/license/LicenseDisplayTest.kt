/*
 * Checks how LicenseStatus.toDisplay turns a status string, a period end and an offline flag into
 * a label, a tone, remaining days and an end, and how the payment form URL gets the device id
 * appended.
 */
package com.dalvorio.app.license

import com.dalvorio.app.license.LicenseDisplayTone.*
import com.dalvorio.app.license.LicenseStatusLabel.*
import org.junit.Assert.assertEquals
import org.junit.Test

class LicenseDisplayTest {
    private val now = 1_700_000_000L
    private val day = 86_400L

    @Test
    fun eachStatusMapsToLabelToneAndDays() {
        // now is fixed, so remaining days depend only on the period end.
        fun show(status: LicenseStatus?, offline: Boolean = false) = status.toDisplay(now, offline)
        assertEquals(LicenseDisplayInfo(UNAVAILABLE, NEUTRAL, null, null, false), show(null))
        assertEquals(LicenseDisplayInfo(UNAVAILABLE, NEUTRAL, null, null, true), show(null, offline = true))
        assertEquals(LicenseDisplayInfo(NO_SUBSCRIPTION, WARNING, null, null, false), show(LicenseStatus("no_subscription")))
        // Sixty seconds left still count as one day, so partial days round up.
        assertEquals(LicenseDisplayInfo(TRIALING, WARNING, 1, now + 60, false), show(LicenseStatus("trialing", now + 60)))
        assertEquals(LicenseDisplayInfo(ACTIVE, SUCCESS, 30, now + 30 * day, true), show(LicenseStatus("active", now + 30 * day), offline = true))
        // One day plus one second gives 2, which confirms the rounding up.
        assertEquals(2, show(LicenseStatus("active", now + day + 1)).daysRemaining)
        // A running period whose end has passed shows as expired, even when the cache still says active.
        assertEquals(LicenseDisplayInfo(EXPIRED, ERROR, null, null, true), show(LicenseStatus("active", now), offline = true))
        // A trial one day past its end also shows as expired.
        assertEquals(LicenseDisplayInfo(EXPIRED, ERROR, null, null, false), show(LicenseStatus("trialing", now - day)))
        assertEquals(LicenseDisplayInfo(EXPIRED, ERROR, null, null, false), show(LicenseStatus("expired", now - day)))
        assertEquals(LicenseDisplayInfo(BLOCKED, ERROR, null, null, false), show(LicenseStatus("blocked", message = "x")))
        // An unknown status string falls back to UNAVAILABLE.
        assertEquals(UNAVAILABLE, show(LicenseStatus("paid_forever")).statusKey)
    }

    @Test
    fun paymentFormUrlCarriesTheDeviceId() {
        // The id is form-encoded, space as plus and slash as %2F, and joined with ? or & depending
        // on whether the URL already has a query.
        assertEquals("https://h/pay?device_id=a+b%2F1", LicenseConfig.paymentFormUrlWithDeviceId("https://h/pay", "a b/1"))
        assertEquals("https://h/pay?x=1&device_id=id", LicenseConfig.paymentFormUrlWithDeviceId("https://h/pay?x=1", "id"))
    }
}
