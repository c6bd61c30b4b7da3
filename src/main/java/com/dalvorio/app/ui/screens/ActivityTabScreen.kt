/*
 * Renders the activity tab as one lazy list. The list shows the USB job status and an optional
 * cancel button, then one of several states for the loaded history: loading, error, empty, or the
 * full history. The full history comes from a single UsbHistoryV1 value and fills a totals card, a
 * seven-day donut chart with a per-category legend, up to ten execution cards and one card per
 * known drive. Each drive card is matched to a mounted volume through the driveId in a found drive
 * marker. That match sets the connected label and decides whether free space is live or persisted.
 * The donut and its legend read the same perCategory list, and both take their colors from
 * colorForCategory.
 */
package com.dalvorio.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalvorio.app.R
import com.dalvorio.app.core.model.MediaType
import com.dalvorio.app.core.model.RunState
import com.dalvorio.app.data.drive.DriveMarkerResult
import com.dalvorio.app.data.history.UsbActivityCategoryStat
import com.dalvorio.app.data.history.UsbActivitySevenDaySummary
import com.dalvorio.app.data.history.UsbDriveHistoryV1
import com.dalvorio.app.data.history.UsbExecutionRecordV1
import com.dalvorio.app.data.history.UsbExecutionStatus
import com.dalvorio.app.data.history.UsbHistoryV1
import com.dalvorio.app.data.history.aggregateUsbActivitySevenDays
import com.dalvorio.app.data.history.summarizeUsbHistory
import com.dalvorio.app.ui.CancelBackupButtonState
import com.dalvorio.app.ui.VolumeUiState
import com.dalvorio.app.ui.colorForCategory
import com.dalvorio.app.ui.decideCancelBackupButtonState
import com.dalvorio.app.ui.formatBytesHuman
import com.dalvorio.app.ui.formatDateTimePtBr
import com.dalvorio.app.ui.components.DalvorioCard
import com.dalvorio.app.ui.components.CancelBackupButton
import com.dalvorio.app.ui.components.ResponsiveTabContent
import com.dalvorio.app.ui.components.UsbProcessStatusBar
import com.dalvorio.app.ui.components.tabContentWidth
import com.dalvorio.app.ui.theme.dalvorioGreen
import com.dalvorio.app.ui.theme.dalvorioNavyBorder
import com.dalvorio.app.ui.theme.dalvorioRed
import com.dalvorio.app.ui.theme.dalvorioTextPrimary
import com.dalvorio.app.ui.theme.dalvorioTextSecondary

import java.time.Instant
import java.time.ZoneId

/**
 * take keeps the first ten executions in the order the history stores them, so which runs appear
 * depends on that stored order.
 */
private const val RECENT_EXECUTIONS_LIMIT = 10
/**
 * Side of the square canvas. The ring's diameter is derived from it inside Donut and EmptyDonut.
 */
private val DONUT_SIZE = 136.dp
private val DONUT_STROKE = 22.dp
/**
 * Vertical offset of the base ring drawn under the colored slices, which gives the ring its
 * apparent thickness.
 */
private val DONUT_DEPTH = 5.dp

/**
 * A null result means the history is still loading, and a failed result shows only an error title.
 * Volumes are the currently mounted drives, used both for the "no drives connected" notice and to
 * mark history drives as connected.
 */
@Composable
fun ActivityTabScreen(
    jobState: RunState,
    result: Result<UsbHistoryV1>?,
    volumes: List<VolumeUiState>,
    cancelRequested: Boolean,
    onCancelBackup: () -> Unit,
) {
    ResponsiveTabContent {
        LazyColumn(
            modifier = Modifier.tabContentWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
        item {
            SectionTitle(stringResource(R.string.activity_title))
        }
        item {
            UsbProcessStatusBar(jobState)
        }

        // Botão de cancelar backup — visibilidade decidida por uma função pura (sem Compose).
        val cancelState = decideCancelBackupButtonState(jobState, cancelRequested)
        // When the state is HIDDEN, no list item is emitted at all, so no empty slot or spacing is
        // left behind.
        if (cancelState != CancelBackupButtonState.HIDDEN) {
            item {
                CancelBackupButton(state = cancelState, onClick = onCancelBackup)
            }
        }

        when {
            result == null -> {
                item { InfoCard(stringResource(R.string.common_loading)) }
            }
            // The exception inside the failure is never shown; the card carries only a title and
            // no subtitle.
            result.isFailure -> {
                item { ResultState(dalvorioRed, stringResource(R.string.activity_error_title), null) }
            }
            else -> {
                // getOrThrow cannot throw here because the failure case is handled by the branch
                // above.
                val v = result.getOrThrow()
                // The empty state needs both lists to be empty. With drives but no executions, the
                // summary and donut still render, and the donut falls back to its empty ring.
                if (v.executions.isEmpty() && v.drives.isEmpty()) {
                    item { ResultState(dalvorioTextPrimary, stringResource(R.string.activity_empty_title), stringResource(R.string.activity_empty_subtitle)) }
                } else {
                    item { SummaryCard(v) }
                    item { DonutCard(v.executions) }
                    item { SectionTitle(stringResource(R.string.activity_recent_title)) }
                    if (v.executions.isEmpty()) {
                        item { InfoCard(stringResource(R.string.activity_recent_empty)) }
                    } else {
                        // With fewer than ten executions, take returns them all. For example,
                        // three stored runs give three cards.
                        val recent = v.executions.take(RECENT_EXECUTIONS_LIMIT)
                        items(recent) { ExecutionCard(it) }
                    }
                    item { SectionTitle(stringResource(R.string.activity_drives_title)) }
                    // This notice depends only on mounted volumes, so it can appear alongside the
                    // drive history cards below it.
                    if (volumes.isEmpty()) item { InfoCard(stringResource(R.string.activity_drives_empty)) }
                    if (v.drives.isEmpty()) {
                        item { InfoCard(stringResource(R.string.activity_drives_history_empty)) }
                    } else {
                        // Most recently seen drives come first. The sort is stable, so drives with
                        // equal lastSeenAt keep their stored order.
                        val sortedDrives = v.drives.sortedByDescending { it.lastSeenAt }
                        items(sortedDrives) { drive ->
                            val volumeState = volumes.firstOrNull {
                                (it.markerResult as? DriveMarkerResult.Found)?.marker?.driveId == drive.driveId
                            }
                            // volumeState is null when no mounted volume has a Found marker with
                            // this driveId. Volumes whose marker result is not Found never match.
                            DriveHistoryCard(drive, volumeState)
                        }
                    }
                }
            }
        }
        }
    }
}

@Composable
private fun SummaryCard(v: UsbHistoryV1) {
    // Not wrapped in remember, so the totals are recomputed on each recomposition, unlike the
    // donut aggregation.
    val summary = summarizeUsbHistory(v)
    DalvorioCard {
        Text(stringResource(R.string.activity_summary_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.activity_summary_drives, summary.knownDrives), color = dalvorioTextSecondary)
        Text(stringResource(R.string.activity_summary_executions, summary.totalExecutions), color = dalvorioTextSecondary)
        Text(stringResource(R.string.activity_summary_files_copied_alltime, summary.filesCopiedAllTime), color = dalvorioTextSecondary)
        Text(
            stringResource(R.string.activity_summary_bytes_written_alltime, formatBytesHuman(summary.bytesWrittenAllTime)),
            color = dalvorioTextSecondary,
        )
    }
}

@Composable
private fun DonutCard(executions: List<UsbExecutionRecordV1>) {
    // Remembered without a key, so the zone read on first composition is kept for as long as this
    // card stays composed.
    val zone = remember { ZoneId.systemDefault() }
    // Keyed only on executions, so Instant.now() is captured when the list last changed. The
    // seven-day window does not advance while the same list stays on screen.
    val summary = remember(executions) { aggregateUsbActivitySevenDays(executions, Instant.now(), zone) }
    DalvorioCard {
        Text(stringResource(R.string.activity_chart_title), style = MaterialTheme.typography.titleMedium)
        // With no activity in the window, a grey ring and a message are shown and no legend is
        // drawn.
        if (summary.total == 0) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                EmptyDonut()
                Text(
                    stringResource(R.string.activity_donut_empty),
                    modifier = Modifier.weight(1f),
                    color = dalvorioTextSecondary,
                )
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Donut(summary)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Every category in perCategory gets a row, including zero counts, which
                    // LegendRow dims.
                    summary.perCategory.forEach { LegendRow(it) }
                }
            }
        }
    }
}

@Composable
private fun Donut(summary: UsbActivitySevenDaySummary) {
    Box(modifier = Modifier.size(DONUT_SIZE), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxWidth().size(DONUT_SIZE)) {
            val stroke = Stroke(width = DONUT_STROKE.toPx(), cap = StrokeCap.Butt)
            // The stroke is centered on the arc path, so the stroke width is subtracted to keep it
            // inside the canvas. For example, 136dp minus 22dp gives a 114dp diameter; its outer
            // edge then lies at 57 + 11 = 68dp from the center, exactly half the canvas.
            val diameter = size.minDimension - stroke.width
            val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
            val arcSize = Size(diameter, diameter)
            // Compose measures angles clockwise from three o'clock, so -90 starts the first slice
            // at twelve o'clock.
            val start = -90f

            // Faixa-base 3D: deslocada para baixo, dá o relevo/espessura ao anel.
            drawArc(
                color = dalvorioNavyBorder,
                startAngle = start,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft + Offset(0f, DONUT_DEPTH.toPx()),
                size = arcSize,
                style = stroke,
            )

            // cursor advances by each slice's sweep, so slices follow one another clockwise in
            // perCategory order.
            var cursor = start
            summary.perCategory.forEach { stat ->
                if (stat.count > 0) {
                    // For example, with a total of 8, six photos give 270° and two videos give
                    // 90°. When the category counts add up to the total, the last slice ends back
                    // at -90.
                    val sweep = 360f * stat.count.toFloat() / summary.total.toFloat()
                    drawArc(
                        color = colorForCategory(stat.category),
                        startAngle = cursor,
                        sweepAngle = sweep,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = stroke,
                    )
                    cursor += sweep
                }
            }
        }
        // The Box's center alignment places this total label in the ring's hole, on top of the
        // canvas.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(summary.total.toString(), color = dalvorioTextPrimary, style = MaterialTheme.typography.headlineMedium)
            Text(
                stringResource(R.string.activity_donut_total_label),
                color = dalvorioTextSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun EmptyDonut() {
    // Uses the same diameter rule as Donut but has no depth band; a full circle needs no
    // particular start angle.
    Canvas(modifier = Modifier.size(DONUT_SIZE)) {
        val stroke = Stroke(width = DONUT_STROKE.toPx())
        val diameter = size.minDimension - stroke.width
        drawArc(
            color = dalvorioNavyBorder,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f),
            size = Size(diameter, diameter),
            style = stroke,
        )
    }
}

/**
 * The when is exhaustive, so a new MediaType value fails to compile until it gets a plurals
 * resource here.
 */
private fun pluralsResFor(category: MediaType): Int = when (category) {
    MediaType.PHOTO -> R.plurals.activity_donut_photos
    MediaType.VIDEO -> R.plurals.activity_donut_videos
    MediaType.DOCUMENT -> R.plurals.activity_donut_documents
    MediaType.AUDIO -> R.plurals.activity_donut_audio
    MediaType.MESSENGER_MEDIA -> R.plurals.activity_donut_messenger_media
}

@Composable
private fun LegendRow(stat: UsbActivityCategoryStat) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(10.dp).background(colorForCategory(stat.category), CircleShape),
        )
        // The count is passed twice: once to choose the plural form and once as the format
        // argument shown in the text.
        val text = pluralStringResource(pluralsResFor(stat.category), stat.count, stat.count)
        val base = MaterialTheme.typography.bodyMedium
        // "tnum" requests tabular figures, so digits have equal widths and numbers line up across
        // legend rows.
        val style = base.copy(fontFeatureSettings = "tnum")
        val color = if (stat.count > 0) dalvorioTextPrimary else dalvorioTextSecondary
        Text(text, modifier = Modifier.weight(1f), color = color, style = style)
    }
}

@Composable
private fun ExecutionCard(v: UsbExecutionRecordV1) {
    // Exhaustive over UsbExecutionStatus, so adding a status requires a color and label here.
    val (statusColor, statusLabel) = when (v.status) {
        UsbExecutionStatus.FINISHED -> dalvorioGreen to stringResource(R.string.activity_state_finished_title)
        UsbExecutionStatus.FAILED -> dalvorioRed to stringResource(R.string.activity_state_failed_title)
        UsbExecutionStatus.CANCELLED -> dalvorioTextSecondary to stringResource(R.string.activity_state_cancelled_title)
    }
    DalvorioCard {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(v.driveLabel, style = MaterialTheme.typography.titleMedium)
            Text(statusLabel, color = statusColor, style = MaterialTheme.typography.labelLarge)
        }
        Text(formatDateTimePtBr(v.finishedAt), color = dalvorioTextSecondary, style = MaterialTheme.typography.bodySmall)
        // Copied, aliased and failed counts are formatted into one line, in that argument order.
        Text(stringResource(R.string.activity_recent_summary, v.copied, v.aliased, v.failed), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun DriveHistoryCard(v: UsbDriveHistoryV1, state: VolumeUiState?) {
    DalvorioCard {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(v.label, style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(if (state != null) R.string.activity_drive_connected else R.string.activity_drive_disconnected),
                color = if (state != null) dalvorioGreen else dalvorioTextSecondary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        if (v.aliases.isNotEmpty()) {
            Text(stringResource(R.string.activity_drive_aliases, v.aliases.joinToString(", ")), color = dalvorioTextSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Text(stringResource(R.string.activity_drive_protected, v.protectedFiles, formatBytesHuman(v.protectedBytes)), color = dalvorioTextSecondary)
        // A drive with no recorded backup shows a "never backed up" line instead of a date.
        if (v.lastBackupAt != null) {
            Text(stringResource(R.string.activity_drive_last_backup, formatDateTimePtBr(v.lastBackupAt)), color = dalvorioTextSecondary)
        } else {
            Text(stringResource(R.string.activity_drive_never_backed_up), color = dalvorioTextSecondary)
        }
        // The first-backup line appears only when that date was recorded.
        v.firstBackupAt?.let { fb ->
            Text(stringResource(R.string.activity_drive_first_backup, formatDateTimePtBr(fb)), color = dalvorioTextSecondary)
        }
        Text(stringResource(R.string.activity_drive_last_seen, formatDateTimePtBr(v.lastSeenAt)), color = dalvorioTextSecondary)
        // Usa o espaço livre atual quando a unidade está conectada;
        // senão, o último valor persistido.
        val ref = state?.ref
        // A matched volume whose ref is null also falls back to the persisted value.
        val freeBytes = if (ref != null) ref.freeBytes else v.lastKnownFreeBytes
        // When neither a live nor a persisted value exists, the free-space line is omitted.
        freeBytes?.let {
            Text(stringResource(R.string.home_free_space, formatBytesHuman(it)), color = dalvorioTextSecondary)
        }
    }
}

/**
 * The top padding adds extra space above headings beyond the list's 12dp spacing.
 */
@Composable internal fun SectionTitle(title: String) { Text(title, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.titleMedium) }
@Composable internal fun InfoCard(text: String) { DalvorioCard { Text(text, color = dalvorioTextSecondary) } }
/**
 * A null subtitle renders only the title, as the error state does.
 */
@Composable internal fun ResultState(color: Color, title: String, subtitle: String?) {
    DalvorioCard {
        Text(title, color = color, style = MaterialTheme.typography.titleLarge)
        subtitle?.let { Text(it, color = dalvorioTextSecondary) }
    }
}
