package com.dalvorio.app.data.drive

import com.dalvorio.app.core.util.AtomicJson
import com.dalvorio.app.data.index.schema.dalvorioJson

/** Marcador do drive em `.dalvorio/drive.json`: identifica um drive marcado pelo seu driveId. */
object DriveMarkerStore {
    const val REL_PATH = "BACK YOU AAPP/.dalvorio/drive.json"

    /** Found se o marcador relê válido, Absent se não existe, Corrupt se existe mas não se lê. */
    fun read(fs: DriveFs): DriveMarkerResult {
        if (!fs.exists(REL_PATH)) return DriveMarkerResult.Absent
        return runCatching {
            val text = fs.openIn(REL_PATH).use { String(it.readBytes(), Charsets.UTF_8) }
            dalvorioJson.decodeFromString(DriveMarkerV1.serializer(), text)
        }.getOrNull()?.takeIf { it.schema == DriveMarkerV1.SCHEMA && it.driveId.isNotBlank() }
            ?.let { DriveMarkerResult.Found(it) } ?: DriveMarkerResult.Corrupt
    }

    fun write(fs: DriveFs, marker: DriveMarkerV1) {
        fs.mkdirs(REL_PATH.substringBeforeLast('/'))
        AtomicJson.write(fs, REL_PATH, dalvorioJson.encodeToString(DriveMarkerV1.serializer(), marker))
    }
}
