package com.dalvorio.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.dalvorio.app.data.history.UsbHistoryStore
import com.dalvorio.app.data.media.MediaStoreScanner
import com.dalvorio.app.data.settings.DataStoreSettingsStore
import com.dalvorio.app.license.LicenseIdentityStore
import com.dalvorio.app.security.AppLockController
import com.dalvorio.app.security.BiometricSupport
import com.dalvorio.app.service.UsbBackupEngine
import java.io.File

/** The app's single object graph, built once by [DalvoRioApp]. */
class AppGraph(private val context: Context) {
    val settingsStore = DataStoreSettingsStore(context)
    val appLockController = AppLockController(context)
    val biometricSupport = BiometricSupport(context)
    val licenseIdentityStore = LicenseIdentityStore(context)
    val historyStore = UsbHistoryStore(File(context.filesDir, "usb-history.json"))
    val engine = UsbBackupEngine(context, settingsStore, historyStore)
    /** The app lock's unlock: it lasts as long as the process, so a task restored after process death asks again. */
    val unlocked = mutableStateOf(false)

    /** A blank name clears the custom one, so resolvedDeviceName falls back to the default. */
    suspend fun renameDevice(name: String) {
        settingsStore.update { it.copy(deviceName = name.trim().ifBlank { null }) }
    }

    /** The phone's media folders (relative paths), distinct and sorted. */
    fun availableFolders(): List<String> = MediaStoreScanner(context.contentResolver).folders()
}
