package com.dalvorio.app.ui

import com.dalvorio.app.data.index.schema.DeviceConfigV1

/** Um device encontrado no drive (pela config dele) que esta instalação pode adotar. */
data class RecoveryCandidate(val device: DeviceConfigV1) {
    override fun toString(): String = "${device.deviceName} (${device.folderName})"
}
