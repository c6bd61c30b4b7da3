package com.dalvorio.app.service

import com.dalvorio.app.core.model.PhotoItem
import com.dalvorio.app.data.drive.DriveFs
import com.dalvorio.app.data.index.IndexStore
import com.dalvorio.app.data.index.JournalStore
import com.dalvorio.app.data.index.schema.IndexEntryV1
import com.dalvorio.app.data.index.schema.JournalLine

internal fun entryFor(item: PhotoItem, destRelPath: String, sha256: String) =
    IndexEntryV1(item.srcRelPath, destRelPath, item.sizeBytes, item.mtimeMs, sha256, item.mimeType)

internal fun IndexEntryV1.toJournalLine(at: String) =
    JournalLine(srcRelPath, destRelPath, sizeBytes, mtimeMs, sha256, mimeType, at)

/** Índice do device no drive, por srcRelPath, com o journal de uma execução interrompida reaplicado. */
internal fun loadEntries(fs: DriveFs, deviceId: String): MutableMap<String, IndexEntryV1> {
    val map = LinkedHashMap<String, IndexEntryV1>()
    IndexStore.load(fs, deviceId)?.entries?.forEach { map[it.srcRelPath] = it }
    JournalStore.readAll(fs, deviceId).forEach { l ->
        if (fs.exists(l.destRelPath)) map[l.srcRelPath] = IndexEntryV1(l.srcRelPath, l.destRelPath, l.sizeBytes, l.mtimeMs, l.sha256, l.mimeType)
    }
    return map
}
