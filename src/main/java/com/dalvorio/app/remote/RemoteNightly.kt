package com.dalvorio.app.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

sealed class NightlyBatchGate {
    data object SkipOutsideWindow : NightlyBatchGate()
    data object SkipNoWifi : NightlyBatchGate()
    data object SkipNightlyDisabled : NightlyBatchGate()
    data object SkipAlreadyRanToday : NightlyBatchGate()
    data object ProceedContinuation : NightlyBatchGate()
    data class ClaimAndProceed(val localDate: String) : NightlyBatchGate()
}

/**
 * Nightly lane off, or no Wi-Fi: skip. A retry of the batch already claimed today continues;
 * otherwise the run must fall in the preferred window (an alarm trigger counts as in it) and claims
 * the day once.
 */
fun resolveNightlyBatchGate(
    isOnWifi: Boolean,
    nightlyConfigured: Boolean,
    runAttemptCount: Int,
    nowZoned: ZonedDateTime,
    lastNightlyBatchLocalDate: String?,
    triggeredByAlarm: Boolean,
): NightlyBatchGate {
    val today = nowZoned.toLocalDate().toString()
    return when {
        !nightlyConfigured -> NightlyBatchGate.SkipNightlyDisabled
        !isOnWifi -> NightlyBatchGate.SkipNoWifi
        runAttemptCount > 0 && lastNightlyBatchLocalDate == today -> NightlyBatchGate.ProceedContinuation
        !triggeredByAlarm && !NightlySchedule.isWithinPreferredWindow(nowZoned.toLocalTime()) -> NightlyBatchGate.SkipOutsideWindow
        lastNightlyBatchLocalDate == today -> NightlyBatchGate.SkipAlreadyRanToday
        else -> NightlyBatchGate.ClaimAndProceed(today)
    }
}

object NightlySchedule {
    private val WINDOW_END: LocalTime = LocalTime.of(6, 0)

    /** The preferred window runs from local midnight to 06:00. */
    fun isWithinPreferredWindow(time: LocalTime): Boolean = time.isBefore(WINDOW_END)
}

data class NightlyRequestSpec(val tag: String, val requiresCharging: Boolean, val requiresDeviceIdle: Boolean)

val NIGHTLY_CHARGING_SPEC = NightlyRequestSpec("dalvorio-nightly-charging", requiresCharging = true, requiresDeviceIdle = false)
val NIGHTLY_IDLE_SPEC = NightlyRequestSpec("dalvorio-nightly-idle", requiresCharging = false, requiresDeviceIdle = true)

// Hourly, so one run falls in the window; the gate lets one batch a day through.
fun buildNightlyRequest(spec: NightlyRequestSpec): PeriodicWorkRequest =
    PeriodicWorkRequestBuilder<NightlyMediaBatchWorker>(1L, TimeUnit.HOURS)
        .addTag(spec.tag)
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresCharging(spec.requiresCharging)
                .setRequiresDeviceIdle(spec.requiresDeviceIdle)
                .build()
        )
        .build()

/** The sync lane's periodic interval: hourly, 15 minutes (WorkManager's least) with -Ddalvorio.remote.testMode=true. */
object RemoteTestMode {
    val scanInterval: Pair<Long, TimeUnit>
        get() = if (System.getProperty("dalvorio.remote.testMode").toBoolean()) 15L to TimeUnit.MINUTES else 1L to TimeUnit.HOURS
}

class AndroidWifiConnectivityChecker(private val context: Context) {
    fun isConnectedViaWifi(): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }
}
