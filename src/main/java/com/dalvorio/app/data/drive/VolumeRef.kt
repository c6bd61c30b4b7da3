package com.dalvorio.app.data.drive

import java.io.File

/** Um volume removível montado: identificação, espaço e a pasta raiz onde o drive é lido e escrito. */
data class VolumeRef(
    val volumeUuid: String,
    val label: String,
    val freeBytes: Long,
    val totalBytes: Long,
    val directory: File,
)
