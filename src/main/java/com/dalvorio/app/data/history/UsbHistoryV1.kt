package com.dalvorio.app.data.history

import com.dalvorio.app.core.model.MediaType
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/** Histórico local das execuções USB e dos Drives vistos. Datas em ISO-8601 (Instant.toString()). */
@Serializable
data class UsbHistoryV1(
    @Required val schema: String = SCHEMA,
    val executions: List<UsbExecutionRecordV1> = emptyList(),
    val drives: List<UsbDriveHistoryV1> = emptyList(),
) {
    companion object {
        const val SCHEMA = "dalvorio.usb-history/1"
    }
}

@Serializable
enum class UsbExecutionStatus { FINISHED, FAILED, CANCELLED }

/** Uma execução; [copiedByCategory] conta os arquivos copiados por categoria. */
@Serializable
data class UsbExecutionRecordV1(
    val driveId: String,
    val driveLabel: String,
    val status: UsbExecutionStatus,
    val startedAt: String,
    val finishedAt: String,
    val copied: Int,
    val aliased: Int,
    val failed: Int,
    val bytesWritten: Long = 0L,
    val copiedByCategory: Map<MediaType, Int> = emptyMap(),
    val failReason: String? = null,
)

/** Um Drive já visto; [aliases] são rótulos anteriores do mesmo driveId. */
@Serializable
data class UsbDriveHistoryV1(
    val driveId: String,
    val label: String,
    val aliases: List<String> = emptyList(),
    val protectedFiles: Long = 0L,
    val protectedBytes: Long = 0L,
    val protectedBytesByCategory: Map<MediaType, Long> = emptyMap(),
    val lastBackupAt: String? = null,
    val firstBackupAt: String? = null,
    val lastSeenAt: String,
    val lastKnownFreeBytes: Long? = null,
)
