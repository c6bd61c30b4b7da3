/*
 * Reads device state through Android system services for a given Context: whether battery
 * optimizations are ignored, whether notifications can be shown, the battery level and the active
 * network's transport. Each function is independent, keeps no state and needs no call order; when
 * a service or active network is missing, it answers false, null or "none" rather than throwing.
 */
package com.dalvorio.app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object PermissionChecks {
    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true

    /**
     * From Android 13 (API 33), posting notifications needs the runtime POST_NOTIFICATIONS grant;
     * below that no such permission exists, so the app-level notifications switch decides.
     */
    fun hasNotificationPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

    /** 0–100, or null when the battery does not say. */
    fun batteryLevelPercent(context: Context): Int? =
        context.getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }

    /** "wifi", "cellular", "ethernet", "other" or "none". */
    fun networkType(context: Context): String {
        // A missing ConnectivityManager or no active network both report "none".
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "none"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        // The first matching transport wins, so a network that reports both Wi-Fi and cellular is
        // reported as "wifi".
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
