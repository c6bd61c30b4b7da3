package com.dalvorio.app.data.history

import com.dalvorio.app.core.model.MediaType
import com.dalvorio.app.data.index.schema.dalvorioJson
import java.io.File
import java.io.IOException
import java.time.Instant

/** Histórico USB (execuções e drives vistos) num JSON em filesDir; o mais recente primeiro. */
class UsbHistoryStore(private val file: File) {

    /** Sem arquivo ainda: histórico vazio. Um arquivo ilegível dá falha. */
    @Synchronized
    fun read(): Result<UsbHistoryV1> = runCatching {
        if (!file.exists()) UsbHistoryV1()
        else dalvorioJson.decodeFromString(UsbHistoryV1.serializer(), file.readText())
    }

    /** Drive marcado visto agora: atualiza lastSeenAt, rótulo (o anterior vira alias) e espaço livre. */
    fun recordSeen(driveId: String, label: String, freeBytes: Long, at: Instant) =
        update { it.withDrive(driveId, label, freeBytes, at.toString()) { d -> d } }

    /** Acrescenta a execução e atualiza o drive dela; o que está protegido só muda quando é conhecido. */
    fun recordExecution(
        record: UsbExecutionRecordV1, freeBytes: Long, protectedFiles: Long?, protectedByCategory: Map<MediaType, Long>?,
    ) = update { h ->
        h.copy(executions = listOf(record) + h.executions).withDrive(record.driveId, record.driveLabel, freeBytes, record.finishedAt) { d ->
            val done = record.status == UsbExecutionStatus.FINISHED
            d.copy(
                protectedFiles = protectedFiles ?: d.protectedFiles,
                protectedBytes = protectedByCategory?.values?.sum() ?: d.protectedBytes,
                protectedBytesByCategory = protectedByCategory ?: d.protectedBytesByCategory,
                lastBackupAt = if (done) record.finishedAt else d.lastBackupAt,
                firstBackupAt = d.firstBackupAt ?: record.finishedAt.takeIf { done },
            )
        }
    }

    @Synchronized
    private fun update(transform: (UsbHistoryV1) -> UsbHistoryV1) {
        val next = transform(read().getOrThrow())
        val tmp = File(file.path + ".tmp")
        tmp.writeText(dalvorioJson.encodeToString(UsbHistoryV1.serializer(), next))
        if (!tmp.renameTo(file)) throw IOException("não foi possível gravar $file")
    }

    private fun UsbHistoryV1.withDrive(
        driveId: String, label: String, freeBytes: Long, at: String, change: (UsbDriveHistoryV1) -> UsbDriveHistoryV1,
    ): UsbHistoryV1 {
        val old = drives.firstOrNull { it.driveId == driveId }
        val base = when {
            old == null -> UsbDriveHistoryV1(driveId = driveId, label = label, lastSeenAt = at)
            old.label == label -> old
            else -> old.copy(label = label, aliases = (old.aliases + old.label).distinct() - label)
        }
        val updated = change(base.copy(lastSeenAt = at, lastKnownFreeBytes = freeBytes))
        return copy(drives = if (old == null) drives + updated else drives.map { if (it.driveId == driveId) updated else it })
    }
}
