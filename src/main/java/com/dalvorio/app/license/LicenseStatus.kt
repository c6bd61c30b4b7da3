/*
 * Defines the licence and payment types decoded from the server, and turns a possibly null
 * LicenseStatus into what a screen shows. toDisplay maps the status string to a label. It forces a
 * trialing or active status whose end has passed to expired, picks a tone per label and counts the
 * whole days left.
 */
package com.dalvorio.app.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Status as the licence server sends it; [status] is one of the lowercase [LicenseStatusLabel] names. */
@Serializable
data class LicenseStatus(
    val status: String,
    @SerialName("expires_at") val expiresAtEpochSeconds: Long? = null,
    val message: String? = null,
)

/**
 * monthlyAmount and subscriptionDaysPerMonth have no defaults, so an answer without them fails to
 * decode and the coordinator returns null; the pix fields fall back to empty strings.
 */
@Serializable
data class PaymentInfo(
    @SerialName("monthly_amount") val monthlyAmount: Double,
    @SerialName("subscription_days_per_month") val subscriptionDaysPerMonth: Int,
    @SerialName("pix_receiver") val pixReceiver: String = "",
    @SerialName("pix_key") val pixKey: String = "",
    @SerialName("pix_instructions") val pixInstructions: String = "",
)

/**
 * createdAt stays the server's string and is never parsed here.
 */
@Serializable
data class PaymentHistoryItem(
    val status: String,
    @SerialName("amount_brl") val amountBrl: Double? = null,
    @SerialName("created_at") val createdAt: String,
    val reason: String? = null,
)

enum class LicenseStatusLabel { NO_SUBSCRIPTION, TRIALING, ACTIVE, EXPIRED, BLOCKED, UNAVAILABLE }

enum class LicenseDisplayTone { SUCCESS, WARNING, ERROR, NEUTRAL }

data class LicenseDisplayInfo(
    val statusKey: LicenseStatusLabel,
    val tone: LicenseDisplayTone,
    val daysRemaining: Int?,
    val expiresAtEpochSeconds: Long?,
    val isOffline: Boolean,
)

private const val SECONDS_PER_DAY = 86_400L

/** A null status (not loaded, never fetched) shows as unavailable; a running period past its end shows as expired. */
fun LicenseStatus?.toDisplay(nowEpochS: Long, cacheOffline: Boolean): LicenseDisplayInfo {
    val ends = this?.expiresAtEpochSeconds
    // Matching is exact and case-sensitive: a null receiver, a null status, "Active" or any
    // unknown value all end as UNAVAILABLE.
    val label = when (this?.status) {
        "no_subscription" -> LicenseStatusLabel.NO_SUBSCRIPTION
        "trialing" -> LicenseStatusLabel.TRIALING
        "active" -> LicenseStatusLabel.ACTIVE
        "expired" -> LicenseStatusLabel.EXPIRED
        "blocked" -> LicenseStatusLabel.BLOCKED
        else -> LicenseStatusLabel.UNAVAILABLE
    }
    val running = label == LicenseStatusLabel.TRIALING || label == LicenseStatusLabel.ACTIVE
    // An end equal to now already counts as expired, and the expired result drops both the day
    // count and the end time.
    if (running && ends != null && ends <= nowEpochS) {
        return LicenseDisplayInfo(LicenseStatusLabel.EXPIRED, LicenseDisplayTone.ERROR, null, null, cacheOffline)
    }
    // The when is exhaustive over the enum, so a new label will not compile until it gets a tone.
    val tone = when (label) {
        LicenseStatusLabel.ACTIVE -> LicenseDisplayTone.SUCCESS
        LicenseStatusLabel.TRIALING, LicenseStatusLabel.NO_SUBSCRIPTION -> LicenseDisplayTone.WARNING
        LicenseStatusLabel.EXPIRED, LicenseStatusLabel.BLOCKED -> LicenseDisplayTone.ERROR
        LicenseStatusLabel.UNAVAILABLE -> LicenseDisplayTone.NEUTRAL
    }
    // Whole days left, rounded up: any part of a last day counts as 1.
    val days = if (running && ends != null) ((ends - nowEpochS + SECONDS_PER_DAY - 1) / SECONDS_PER_DAY).toInt() else null
    // Example: ends = now + 90 000 s gives (90 000 + 86 399) / 86 400 = 2 days. The end time is
    // only passed on for the two running labels.
    return LicenseDisplayInfo(label, tone, days, if (running) ends else null, cacheOffline)
}
