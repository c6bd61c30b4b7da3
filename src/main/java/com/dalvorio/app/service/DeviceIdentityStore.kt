package com.dalvorio.app.service

import com.dalvorio.app.data.index.schema.dalvorioJson
import java.io.File
import kotlinx.serialization.Serializable

/** Identidade deste aparelho nos drives: id do device e a pasta dele em "BACK YOU AAPP/". */
@Serializable
data class DeviceIdentity(val deviceId: String, val folderName: String)

/** Guarda a [DeviceIdentity] num JSON em filesDir; null enquanto o aparelho não tem id. */
class DeviceIdentityStore(private val file: File) {
    @Synchronized
    fun load(): DeviceIdentity? =
        if (!file.exists()) null
        else runCatching { dalvorioJson.decodeFromString(DeviceIdentity.serializer(), file.readText()) }.getOrNull()

    @Synchronized
    fun save(identity: DeviceIdentity) {
        val tmp = File(file.path + ".tmp")
        tmp.writeText(dalvorioJson.encodeToString(DeviceIdentity.serializer(), identity))
        if (!tmp.renameTo(file)) throw java.io.IOException("não foi possível gravar $file")
    }
}
