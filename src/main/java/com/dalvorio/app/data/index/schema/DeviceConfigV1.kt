package com.dalvorio.app.data.index.schema

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Config de um device espelhada no Drive; permite adotar o device ao reinstalar.
 * [folderName]: pasta do device sob a raiz de backup; [mode] é um valor de [ConfigMode].
 */
@Serializable
data class DeviceConfigV1(
    @Required val schema: String = SCHEMA,
    val deviceId: String,
    val deviceName: String,
    val folderName: String,
    val mode: String = ConfigMode.ALL_PHOTOS,
    val folders: List<String> = emptyList(),
    val createdBy: CreatedByV1,
    val createdAt: String,
    val updatedAt: String,
) {
    companion object {
        const val SCHEMA = "dalvorio.config/1"
    }
}
