package com.dalvorio.app.data.settings

import android.os.Build
import com.dalvorio.app.core.model.FolderSelection
import com.dalvorio.app.core.model.UsbCategorySelection
import kotlinx.serialization.Serializable

/** Um Drive marcado que o app conhece. */
@Serializable
data class KnownDrive(val driveId: String, val label: String)

data class AppSettings(
    val deviceId: String? = null,
    val deviceName: String? = null,
    val folderSelection: FolderSelection = FolderSelection(),
    val usbCategorySelection: UsbCategorySelection = UsbCategorySelection(),
    val knownDrives: List<KnownDrive> = emptyList(),
)

/** O nome do device: o salvo, ou o modelo do aparelho quando vazio. */
fun resolvedDeviceName(settings: AppSettings): String =
    settings.deviceName?.trim()?.takeIf { it.isNotEmpty() }
        ?: Build.MODEL?.trim()?.takeIf { it.isNotEmpty() }
        ?: "Celular"
