package com.dalvorio.app.data.index

import com.dalvorio.app.core.util.AtomicJson
import com.dalvorio.app.core.util.FsNames
import com.dalvorio.app.data.drive.DriveFs
import com.dalvorio.app.data.index.schema.IndexV1
import com.dalvorio.app.data.index.schema.dalvorioJson
import java.io.FileNotFoundException

/** Subpasta de controle do backup (índice, journal, config). */
private const val CONTROL_DIR = "BACK YOU AAPP/.dalvorio"

/**
 * Mirror do índice para a pasta `.dalvorio/` no Drive (`index-<deviceId>.json`).
 *
 * Usa [AtomicJson] para leitura e escrita; a leitura só aceita um índice válido.
 */
object IndexStore {
    /** Path relativo a raiz do Drive para o índice do device. */
    fun relPath(deviceId: String): String {
        // An invalid deviceId throws IllegalArgumentException before the index path is built; load
        // and save both propagate it.
        require(FsNames.isValidFolderNameSegment(deviceId)) { "deviceId inválido: \"$deviceId\"" }
        return "$CONTROL_DIR/index-$deviceId.json"
    }

    fun load(fs: DriveFs, deviceId: String): IndexV1? {
        val json = AtomicJson.read(fs, relPath(deviceId)) { isValidIndex(it) } ?: return null
        return runCatching { dalvorioJson.decodeFromString(IndexV1.serializer(), json) }.getOrNull()
    }

    @Throws(FileNotFoundException::class)
    fun save(fs: DriveFs, index: IndexV1) {
        // The directory must exist before the atomic write, or the first save fails.
        fs.mkdirs(CONTROL_DIR)
        val json = dalvorioJson.encodeToString(IndexV1.serializer(), index)
        AtomicJson.write(fs, relPath(index.deviceId), json)
    }

    /** Aceita o texto só se decodificar e trouxer o schema de índice esperado. */
    private fun isValidIndex(text: String): Boolean =
        try {
            // Text with another schema string is rejected even if it decodes, so load then returns
            // null.
            dalvorioJson.decodeFromString(IndexV1.serializer(), text).schema == IndexV1.SCHEMA
        } catch (e: IllegalArgumentException) {
            false
        }
}
