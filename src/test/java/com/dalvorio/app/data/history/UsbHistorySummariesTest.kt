/*
 * Checks two aggregations over USB execution records: summarizeUsbHistory totals a whole history,
 * and aggregateUsbActivitySevenDays counts copied files per category over seven calendar days in a
 * given zone. Every record comes from the run helper, so each record's copied count equals the sum
 * of its per-category map.
 */
package com.dalvorio.app.data.history

import com.dalvorio.app.core.model.MediaType
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

class UsbHistorySummariesTest {
    /**
     * Builds a finished record whose start and finish share one timestamp; aliased is fixed at 1
     * and failed at 0, so only the category map and the byte count vary between records.
     */
    private fun run(finishedAt: String, byCategory: Map<MediaType, Int>, bytes: Long = 0L) = UsbExecutionRecordV1(
        driveId = "d1", driveLabel = "USB", status = UsbExecutionStatus.FINISHED, startedAt = finishedAt,
        finishedAt = finishedAt, copied = byCategory.values.sum(), aliased = 1, failed = 0,
        bytesWritten = bytes, copiedByCategory = byCategory,
    )

    @Test
    fun summaryTotalsDrivesRunsFilesAndBytes() {
        val history = UsbHistoryV1(
            executions = listOf(run("2026-03-01T10:00:00Z", mapOf(MediaType.PHOTO to 3), 300), run("2026-03-02T10:00:00Z", mapOf(MediaType.VIDEO to 2), 2000)),
            drives = listOf(UsbDriveHistoryV1(driveId = "d1", label = "USB", lastSeenAt = "2026-03-02T10:00:00Z")),
        )
        // The expected value reads as one drive, two runs, 3+2=5 files and 300+2000=2300 bytes;
        // the aliased count of 1 per run is left out of the file total, which would otherwise be
        // 7.
        assertEquals(UsbHistorySummary(1, 2, 5, 2300), summarizeUsbHistory(history))
    }

    @Test
    fun sevenDaysCountPerCategoryByCalendarDayInTheZone() {
        val now = Instant.parse("2026-03-10T12:00:00Z")
        val saoPaulo = ZoneId.of("America/Sao_Paulo")
        val executions = listOf(
            run("2026-03-10T11:00:00Z", mapOf(MediaType.PHOTO to 2, MediaType.AUDIO to 1)),
            // 2026-03-04 01:00 in São Paulo: the first day of the window.
            run("2026-03-04T04:00:00Z", mapOf(MediaType.PHOTO to 1, MediaType.VIDEO to 4)),
            // 2026-03-03 23:00 in São Paulo: outside, though inside in UTC.
            run("2026-03-04T02:00:00Z", mapOf(MediaType.DOCUMENT to 9)),
            run("2026-02-20T12:00:00Z", mapOf(MediaType.PHOTO to 50)),
        )
        // São Paulo is three hours behind UTC here, so the window runs from six local days back
        // through today. It keeps today's run and the one at 01:00 local on the first day, giving
        // photo 2+1, video 4 and audio 1 for a total of 8. The document run falls on the day
        // before, and the photo run of 50 is far outside.
        val summary = aggregateUsbActivitySevenDays(executions, now, saoPaulo)
        assertEquals(8, summary.total)
        // perCategory lists every category in one fixed order with zeros included, so that order
        // is part of what callers see.
        assertEquals(
            listOf(MediaType.PHOTO to 3, MediaType.VIDEO to 4, MediaType.DOCUMENT to 0, MediaType.AUDIO to 1, MediaType.MESSENGER_MEDIA to 0),
            summary.perCategory.map { it.category to it.count },
        )
        // In UTC the document run lands on the first day of the window, adding 9 for a total of
        // 17.
        assertEquals(17, aggregateUsbActivitySevenDays(executions, now, ZoneId.of("UTC")).total)
        // An empty list gives a total of 0.
        assertEquals(0, aggregateUsbActivitySevenDays(emptyList(), now, saoPaulo).total)
    }
}
