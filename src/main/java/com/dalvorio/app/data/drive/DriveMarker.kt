package com.dalvorio.app.data.drive

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/** Marca gravada no Drive que o identifica como destino de backup. */
@Serializable
data class DriveMarkerV1(
    @Required val schema: String = SCHEMA,
    val driveId: String,
    val createdAt: String,
) {
    companion object {
        const val SCHEMA = "dalvorio.drive/1"
    }
}

sealed interface DriveMarkerResult {
    data class Found(val marker: DriveMarkerV1) : DriveMarkerResult
    data object Absent : DriveMarkerResult
    data object Corrupt : DriveMarkerResult
}
