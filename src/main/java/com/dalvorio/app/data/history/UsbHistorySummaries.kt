package com.dalvorio.app.data.history

import com.dalvorio.app.core.model.MediaType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class UsbHistorySummary(
    val knownDrives: Int,
    val totalExecutions: Int,
    val filesCopiedAllTime: Long,
    val bytesWrittenAllTime: Long,
)

fun summarizeUsbHistory(history: UsbHistoryV1): UsbHistorySummary = UsbHistorySummary(
    knownDrives = history.drives.size,
    totalExecutions = history.executions.size,
    filesCopiedAllTime = history.executions.sumOf { it.copied.toLong() },
    bytesWrittenAllTime = history.executions.sumOf { it.bytesWritten },
)

data class UsbActivityCategoryStat(val category: MediaType, val count: Int)

/** [perCategory] traz todas as categorias, na ordem de [MediaType]; [total] é a soma delas. */
data class UsbActivitySevenDaySummary(val total: Int, val perCategory: List<UsbActivityCategoryStat>)

/**
 * Arquivos copiados por categoria nas execuções terminadas nos últimos 7 dias de calendário
 * em [zone] (hoje e os 6 anteriores).
 */
fun aggregateUsbActivitySevenDays(
    executions: List<UsbExecutionRecordV1>,
    now: Instant,
    zone: ZoneId,
): UsbActivitySevenDaySummary {
    val today = now.atZone(zone).toLocalDate()
    val first = today.minusDays(6)
    val counts = IntArray(MediaType.entries.size)
    for (e in executions) {
        val day = runCatching { LocalDate.ofInstant(Instant.parse(e.finishedAt), zone) }.getOrNull() ?: continue
        if (day < first || day > today) continue
        e.copiedByCategory.forEach { (type, n) -> counts[type.ordinal] += n }
    }
    val stats = MediaType.entries.map { UsbActivityCategoryStat(it, counts[it.ordinal]) }
    return UsbActivitySevenDaySummary(stats.sumOf { it.count }, stats)
}
