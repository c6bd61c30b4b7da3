package com.dalvorio.app.ui

import com.dalvorio.app.data.drive.DriveMarkerResult
import com.dalvorio.app.data.drive.VolumeRef

/** Um drive conectado como as telas o mostram: o volume e o resultado da leitura do marcador. */
data class VolumeUiState(
    val ref: VolumeRef,
    val markerResult: DriveMarkerResult,
)
