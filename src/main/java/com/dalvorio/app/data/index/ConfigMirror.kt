package com.dalvorio.app.data.index

import com.dalvorio.app.core.util.AtomicJson
import com.dalvorio.app.core.util.FsNames
import com.dalvorio.app.data.drive.DriveFs
import com.dalvorio.app.data.index.schema.DeviceConfigV1
import com.dalvorio.app.data.index.schema.dalvorioJson
import java.io.FileNotFoundException

private const val CONTROL_DIR = "BACK YOU AAPP/.dalvorio"

/**
 * Mirror da [DeviceConfigV1] para `.dalvorio/` (`config-<deviceId>.json`).
 *
 * Usa [AtomicJson] (mesmo invariante do [IndexStore]).
 */
object ConfigMirror {
    /**
     * Path relativo a raiz do Drive para a config do device.
     * Valida que [deviceId] é um segmento seguro antes de interpolar.
     */
    fun relPath(deviceId: String): String {
        // The deviceId goes into the file name, so an invalid segment throws
        // IllegalArgumentException before any path is built; load and save both let it propagate.
        require(FsNames.isValidFolderNameSegment(deviceId)) { "deviceId inválido: \"$deviceId\"" }
        return "$CONTROL_DIR/config-$deviceId.json"
    }

    fun load(fs: DriveFs, deviceId: String): DeviceConfigV1? {
        // Only text whose schema is "dalvorio.config/1" passes the check. A null from read ends
        // here as null.
        val json = AtomicJson.read(fs, relPath(deviceId)) { isValidConfig(it) } ?: return null
        return runCatching {
            dalvorioJson.decodeFromString(DeviceConfigV1.serializer(), json)
        }.getOrNull()
    }

    @Throws(FileNotFoundException::class)
    fun save(fs: DriveFs, config: DeviceConfigV1) {
        // Creates the control directory before writing, so the first save of a device has
        // somewhere to go.
        fs.mkdirs(CONTROL_DIR)
        val json = dalvorioJson.encodeToString(DeviceConfigV1.serializer(), config)
        AtomicJson.write(fs, relPath(config.deviceId), json)
    }

    /** Aceita o texto só se decodificar e trouxer o schema de config esperado. */
    private fun isValidConfig(text: String): Boolean =
        try {
            // SerializationException extends IllegalArgumentException, so malformed JSON or
            // missing fields give false here.
            dalvorioJson.decodeFromString(DeviceConfigV1.serializer(), text).schema == DeviceConfigV1.SCHEMA
        } catch (e: IllegalArgumentException) {
            false
        }
}
