/*
 * Renders the Home tab as one stateless lazy list that shows run status, connected volumes, a
 * single call to action, storage usage for the marked volume, a cancel control and a success
 * banner. HomeTabScreen picks the first marked volume and the first unmarked volume and derives a
 * busy flag from the run state. Those values decide which cards appear and which call to action is
 * offered. The hero, the volume cards and the usage card all read the same RunState, so one state
 * change updates status text, eject availability and live byte counts together. Actions leave only
 * through the callbacks, and the only local state is each volume card's eject feedback.
 */
package com.dalvorio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvorio.app.R
import com.dalvorio.app.ui.components.ScreenHeader
import com.dalvorio.app.ui.theme.dalvorioTextSecondary
import com.dalvorio.app.ui.theme.dalvorioViolet
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvorio.app.core.model.MediaType
import com.dalvorio.app.core.model.RunState
import com.dalvorio.app.data.drive.DriveMarkerResult
import com.dalvorio.app.domain.DriveCategoryStats
import com.dalvorio.app.domain.DriveUsage
import com.dalvorio.app.service.openStorageSettingsForEject
import com.dalvorio.app.service.EjectLaunchResult
import com.dalvorio.app.ui.failReasonText
import com.dalvorio.app.ui.HomeCta
import com.dalvorio.app.ui.decideHomeCta
import com.dalvorio.app.ui.decideCancelBackupButtonState
import com.dalvorio.app.ui.canSafelyEject
import com.dalvorio.app.ui.colorForCategory
import com.dalvorio.app.ui.categoryLabelRes
import com.dalvorio.app.ui.formatBytesHuman
import com.dalvorio.app.ui.formatDateTimePtBr
import com.dalvorio.app.ui.VolumeUiState
import com.dalvorio.app.ui.components.DalvorioCard
import com.dalvorio.app.ui.components.CancelBackupButton
import com.dalvorio.app.ui.components.CheckCircleIcon
import com.dalvorio.app.ui.components.UsbDriveIcon
import com.dalvorio.app.ui.components.ResponsiveTabContent
import com.dalvorio.app.ui.components.tabContentWidth
import com.dalvorio.app.ui.theme.dalvorioGreen
import com.dalvorio.app.ui.theme.dalvorioNavyBorder
import com.dalvorio.app.ui.theme.dalvorioRed
import com.dalvorio.app.ui.theme.dalvorioTextPrimary

/**
 * A composable lambda with a LazyItemScope receiver, so it has the shape of a lazy-list item body;
 * it draws ScreenHeader with no arguments.
 */
internal val headerItem: @Composable LazyItemScope.() -> Unit = { ScreenHeader() }

/**
 * Item-shaped lambda that draws the connect-drive hint in secondary body text.
 */
internal val connectDriveHint: @Composable LazyItemScope.() -> Unit = { Text(
                            text = stringResource(R.string.home_hint_connect_drive),
                            style = MaterialTheme.typography.bodyMedium,
                            color = dalvorioTextSecondary,
                        ) }

/**
 * RowScope receiver gives this lambda the shape of a Button content slot; it draws the backup-now
 * label with default text styling.
 */
internal val backupNowLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.home_cta_backup_now),
            )
        }

/**
 * Item-shaped lambda that draws the integrity footer in small violet text.
 */
internal val integrityFooter: @Composable LazyItemScope.() -> Unit = { Text(
                        text = stringResource(R.string.home_footer_integrity),
                        style = MaterialTheme.typography.bodySmall,
                        color = dalvorioViolet,
                    ) }

/**
 * Button-content lambda that draws the eject label with default text styling.
 */
internal val ejectDriveLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.home_eject_drive)) }

/** Fixed category order for legends and usage segments. */
private val CATEGORY_ORDER = listOf(
    MediaType.PHOTO, MediaType.VIDEO, MediaType.DOCUMENT,
    MediaType.AUDIO, MediaType.MESSENGER_MEDIA,
)

/**
 * The Home screen: a status hero, one card per volume, the backup/mark CTA,
 * a storage usage card for the marked volume, the cancel button and a banner
 * once a run finished without failures.
 * Stateless — all state comes in as parameters and actions go out through
 * the callbacks.
 */
@Composable
fun HomeTabScreen(
    volumes: List<VolumeUiState>,
    jobState: RunState,
    markingUuid: String?,
    failedUuid: String?,
    cancelRequested: Boolean,
    protectedBytes: Map<MediaType, Long>,
    lastBackupAt: String?,
    onBackupNow: (VolumeUiState) -> Unit,
    onMarkDrive: (VolumeUiState) -> Unit,
    onCancelBackup: () -> Unit,
) {
    // Only the first volume whose marker was Found counts as the marked volume; if two marked
    // drives are attached, the second never drives the call to action or the usage card.
    val volume = volumes.firstOrNull { it.markerResult is DriveMarkerResult.Found }
    // Only an Absent marker makes a volume markable, so a volume with a Corrupt marker is never
    // offered for marking.
    val markable = volumes.firstOrNull { it.markerResult is DriveMarkerResult.Absent }
    // Six run states count as busy; Finished, Failed, Cancelled and any other state count as idle,
    // so the backup action can be offered again once a run ends in any of them.
    val busy = jobState is RunState.Scanning || jobState is RunState.Planning ||
        jobState is RunState.Copying || jobState is RunState.Verifying ||
        jobState is RunState.CheckingExisting || jobState is RunState.Cancelling
    ResponsiveTabContent {
    LazyColumn(
        modifier = Modifier.tabContentWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The demo banner is always the first list item, whatever the volume or run state.
        item {
            Text(
                text = stringResource(R.string.common_demo_banner),
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
        item { HeroStatusCard(volumes, jobState, volume) }

        // Items carry no explicit key, so each one is identified by its position; VolumeCard keys
        // its remembered feedback by volume UUID so that a different volume moving into a slot
        // starts with no feedback.
        items(volumes) { state ->
            VolumeCard(
                state = state,
                runState = jobState,
                markingUuid = markingUuid,
                failedUuid = failedUuid,
                onMarkDrive = onMarkDrive,
            )
        }

        // Shown only with zero volumes; the hero then reads as no drive, and the call to action
        // should have no volume to act on.
        if (volumes.isEmpty()) {
            item {
                DalvorioCard {
                    Text(
                        text = stringResource(R.string.home_empty_title),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.home_empty_body),
                        color = dalvorioTextSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // Evaluated while the list content is built, so the choice is recomputed on every
        // recomposition from the three current flags.
        val cta = decideHomeCta(
            hasMarkedVolume = volume != null,
            hasUnmarkedVolume = markable != null,
            isRunning = busy,
        )
        item {
            when (cta) {
                // volume!! is read only when the button is tapped, using the volume captured in
                // this composition; it relies on BACKUP_NOW being returned only when
                // hasMarkedVolume was true.
                HomeCta.BACKUP_NOW -> Button(
                    onClick = { onBackupNow(volume!!) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                    ),
                ) { Text(stringResource(R.string.home_cta_backup_now)) }

                // markable!! is evaluated during composition in enabled, so MARK_DRIVE must only
                // be chosen when hasUnmarkedVolume is true. The button is disabled while this same
                // volume is being marked.
                HomeCta.MARK_DRIVE -> Button(
                    onClick = { onMarkDrive(markable!!) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = markingUuid != markable!!.ref.volumeUuid,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                    ),
                ) {
                    // The label changes to the marking text only for the volume whose UUID equals
                    // markingUuid, matching the enabled check above.
                    Text(
                        if (markingUuid == markable.ref.volumeUuid)
                            stringResource(R.string.home_marking)
                        else stringResource(R.string.home_cta_mark_drive),
                    )
                }

                // With no action to offer, the item is still emitted but draws nothing.
                HomeCta.NONE -> Unit
            }
        }

        // Storage usage card — only when a marked volume reports its total size.
        if (volume != null && volume.ref.totalBytes > 0L) {
            // A zero total size skips the card, so the usage breakdown is never asked to split a
            // zero total.
            item {
                UsageChartsCard(
                    volume = volume,
                    runState = jobState,
                    protectedBytes = protectedBytes,
                    lastBackupAt = lastBackupAt,
                )
            }
        }

        item {
            // The cancel button is always placed in the list; decideCancelBackupButtonState turns
            // the run state and the cancel-requested flag into the state it displays.
            CancelBackupButton(decideCancelBackupButtonState(jobState, cancelRequested), onCancelBackup)
        }

        // The banner needs only a finished run with zero failures and no marked volume, whereas
        // the hero's protected headline also requires a marked volume.
        if (jobState is RunState.Finished && jobState.failed == 0) {
            item {
                Text(
                    text = stringResource(R.string.home_all_protected_message),
                    color = dalvorioTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
    }
}

/**
 * The Home status hero: a check circle (30 dp) tinted like the headline, a
 * headline that summarizes the current state — no volume / copying backlog /
 * copying / verifying / checking existing / preparing / cancelling /
 * protected / failed / cancelled / ready / unmarked — and a compact detail
 * line beneath it (progress, result totals, failure reason).
 */
@Composable
private fun HeroStatusCard(
    volumes: List<VolumeUiState>,
    runState: RunState,
    volume: VolumeUiState?,
) {
    // The status hero: a check circle and headline share one color, with a detail line under the
    // headline.
    DalvorioCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Computed inside the composable body because statusHeadline reads string resources
            // and so must run during composition.
            val headline = statusHeadline(volumes, runState, volume)
            // showCheck is true only for the protected headline, so the circle is drawn without a
            // check in every other state.
            CheckCircleIcon(
                tint = headline.color,
                size = 30.dp,
                showCheck = headline.showCheck,
            )
            Column {
                Text(
                    text = headline.text,
                    color = headline.color,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The detail line depends only on the run state, so it can appear even while the
                // headline reports that no drive is connected.
                StatusDetailLine(runState)
            }
        }
    }
}

/**
 * Branch order decides the result, because the first matching condition wins. With an empty volume
 * list, even a Copying run shows the no-drive headline. A Finished run with failed = 2 and a
 * marked volume skips the protected branch and lands on the red failed branch. A Finished or
 * Failed run without a marked volume falls through to the unmarked headline. Cancelled is reported
 * whether or not a volume is marked.
 */
@Composable
private fun statusHeadline(
    volumes: List<VolumeUiState>,
    runState: RunState,
    volume: VolumeUiState?,
): StatusHeadline = when {
    volumes.isEmpty() -> StatusHeadline(
        dalvorioTextSecondary, stringResource(R.string.home_status_no_drive), false,
    )
    // Must stay ahead of the plain Copying branch, or a backlog copy would never show its own
    // headline.
    runState is RunState.Copying && runState.isBacklog -> StatusHeadline(
        dalvorioViolet, stringResource(R.string.home_status_copying_backlog), false,
    )
    // Copying runs that are not backlog runs reach this branch.
    runState is RunState.Copying -> StatusHeadline(
        dalvorioViolet, stringResource(R.string.home_status_copying), false,
    )
    runState is RunState.Verifying -> StatusHeadline(
        dalvorioViolet, stringResource(R.string.home_status_verifying), false,
    )
    runState is RunState.CheckingExisting -> StatusHeadline(
        dalvorioViolet, stringResource(R.string.home_status_checking_existing), false,
    )
    // Scanning and Planning share a single preparing headline.
    runState is RunState.Scanning || runState is RunState.Planning -> StatusHeadline(
        dalvorioViolet, stringResource(R.string.home_status_preparing), false,
    )
    runState is RunState.Cancelling -> StatusHeadline(
        dalvorioTextSecondary, stringResource(R.string.home_cancelling), false,
    )
    /**
     * This is the only headline that sets showCheck, and it requires a marked volume plus zero
     * failures.
     */
    volume != null && runState is RunState.Finished && runState.failed == 0 -> StatusHeadline(
        dalvorioGreen, stringResource(R.string.home_status_protected), true,
    )
    // Reached only when failed is non-zero, because the zero-failure case matched just above; it
    // reuses the failed string.
    volume != null && runState is RunState.Finished -> StatusHeadline(
        dalvorioRed, stringResource(R.string.home_status_failed), false,
    )
    // A run that failed outright needs a marked volume here; without one it falls through to the
    // unmarked headline.
    volume != null && runState is RunState.Failed -> StatusHeadline(
        dalvorioRed, stringResource(R.string.home_status_failed), false,
    )
    // Placed after the volume-dependent result branches, but a Cancelled run cannot match those,
    // so it always shows this headline.
    runState is RunState.Cancelled -> StatusHeadline(
        dalvorioTextSecondary, stringResource(R.string.home_status_cancelled), false,
    )
    // Any remaining idle state with a marked volume reads as ready.
    volume != null -> StatusHeadline(
        dalvorioViolet, stringResource(R.string.home_status_ready), false,
    )
    else -> StatusHeadline(
        dalvorioTextSecondary, stringResource(R.string.home_status_unmarked), false,
    )
}

/** Compact progress / result / failure line under the hero headline. */
@Composable
private fun StatusDetailLine(runState: RunState) {
    // Copying with done = 3, total = 10 and currentName = "IMG_1.jpg" shows "3/10 — IMG_1.jpg".
    // Finished passes copied, aliased and failed, in that order, to a format string. Scanning,
    // Planning, Cancelling and Cancelled show no line at all.
    when (runState) {
        is RunState.Copying -> Text(
            "${runState.done}/${runState.total} — ${runState.currentName}",
            color = dalvorioTextSecondary,
        )

        is RunState.Verifying -> Text(
            "${runState.done}/${runState.total} — ${runState.currentName}",
            color = dalvorioTextSecondary,
        )

        is RunState.CheckingExisting -> Text(
            "${runState.checked}/${runState.total}",
            color = dalvorioTextSecondary,
        )

        is RunState.Finished -> Text(
            stringResource(
                R.string.home_status_finished_detail,
                runState.copied, runState.aliased, runState.failed,
            ),
            color = dalvorioTextSecondary,
        )

        is RunState.Failed -> Text(
            failReasonText(runState.reason),
            color = dalvorioTextSecondary,
        )

        else -> Unit // other states: no detail line
    }
}

/**
 * One volume card: label, free space and marker status. When marked, an eject
 * button opens the system storage settings and then shows an instruction, or
 * a hint if the settings can't be opened; the button is disabled while a run
 * is in flight. When unmarked, a marking failure for [failedUuid] is shown.
 */
@Composable
private fun VolumeCard(
    state: VolumeUiState,
    runState: RunState,
    markingUuid: String?,
    failedUuid: String?,
    onMarkDrive: (VolumeUiState) -> Unit,
) {
    // The composition's Context is captured so the eject tap can launch the storage settings
    // screen.
    val context = LocalContext.current
    // Per-card transient eject feedback, keyed per volume so cards don't share
    // state.
    var ejectFeedback by remember(state.ref.volumeUuid) {
        // Null means the eject button has not been tapped yet, so no feedback text is shown.
        mutableStateOf<EjectFeedback?>(null)
    }
    DalvorioCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The drive icon sits beside a Column weighted to take the rest of the row.
            UsbDriveIcon(tint = dalvorioViolet, size = 28.dp)
            Column(modifier = Modifier.weight(1f)) {
                // The volume label is shown exactly as the volume reference provides it.
                Text(state.ref.label, style = MaterialTheme.typography.titleMedium)
                Text(
                    stringResource(
                        R.string.home_free_space,
                        formatBytesHuman(state.ref.freeBytes),
                    ),
                    color = dalvorioTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // This when covers three marker results; only Found shows the eject control, and
                // only Absent can show a marking failure.
                when (state.markerResult) {
                    is DriveMarkerResult.Found -> {
                        Text(
                            stringResource(R.string.home_marked),
                            color = dalvorioGreen,
                        )
                        // Eject is only enabled when canSafelyEject allows it;
                        // the tap opens the system storage settings screen.
                        val ejectAllowed = canSafelyEject(runState)
                        // The when expression assigned here must cover every EjectLaunchResult, so
                        // the feedback always becomes either the instruction or the unavailable
                        // hint after a tap.
                        OutlinedButton(
                            onClick = {
                                ejectFeedback = when (openStorageSettingsForEject(context)) {
                                    // The settings screen opened, so the card shows the eject
                                    // instruction below the button.
                                    EjectLaunchResult.Launched ->
                                        EjectFeedback.INSTRUCTED
                                    // Settings could not be opened, so the card shows a red hint
                                    // instead.
                                    EjectLaunchResult.Unavailable ->
                                        EjectFeedback.UNAVAILABLE
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = ejectAllowed,
                        ) { Text(stringResource(R.string.home_eject_drive)) }
                        // Feedback stays until this card leaves composition; it is held with
                        // remember, not rememberSaveable, so it does not survive disposal of the
                        // item or a configuration change, and a later run-state change does not
                        // clear it.
                        when (ejectFeedback) {
                            null -> Unit
                            EjectFeedback.INSTRUCTED -> Text(
                                stringResource(R.string.home_eject_instruction),
                                color = dalvorioTextSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            EjectFeedback.UNAVAILABLE -> Text(
                                stringResource(R.string.home_eject_unavailable),
                                color = dalvorioRed,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // A corrupt marker shows only a red message: no eject control and no marking
                    // failure text.
                    DriveMarkerResult.Corrupt -> Text(
                        stringResource(R.string.home_marker_corrupt),
                        color = dalvorioRed,
                    )
                    // An unrecognized drive gets its neutral line here; the list-level call to
                    // action is what offers marking.
                    DriveMarkerResult.Absent -> {
                        Text(
                            stringResource(R.string.home_drive_unknown),
                            color = dalvorioTextSecondary,
                        )
                        // failedUuid names a single volume, so only the card whose UUID matches
                        // shows the marking failure.
                        if (failedUuid == state.ref.volumeUuid) {
                            Text(
                                stringResource(R.string.home_marking_failed),
                                color = dalvorioRed,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The storage usage card: a title with the percent used, a full-width
 * segmented usage bar (media categories + other + free), a "used of total"
 * detail, the color legend in the fixed category order (zero categories
 * muted) ending with other and free, and a muted last-backup line.
 * Only drawn when the volume reports a total size.
 */
@Composable
private fun UsageChartsCard(
    volume: VolumeUiState,
    runState: RunState,
    protectedBytes: Map<MediaType, Long>,
    lastBackupAt: String?,
) {
    // While copying, merge the run's live per-category bytes into the
    // persisted ones.
    val liveByCategory = (runState as? RunState.Copying)?.perCategoryBytesProtected
    // Live bytes are merged only during a Copying run that reported a non-empty map; in every
    // other state, or with an empty live map, the persisted totals are used unchanged.
    val merged = if (!liveByCategory.isNullOrEmpty())
        DriveCategoryStats.mergeBytes(protectedBytes, liveByCategory) else protectedBytes
    // Total and free bytes come from the volume reference, and the per-category bytes come from
    // the merged map, so the percent, used, other and free figures all follow live copying
    // progress.
    val breakdown = DriveUsage.breakdown(
        totalBytes = volume.ref.totalBytes,
        freeBytes = volume.ref.freeBytes,
        protectedByCategory = merged,
    )
    // The card stacks a title row, the usage bar, a used-of-total line, the legend and the
    // last-backup line.
    DalvorioCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // SpaceBetween puts the title at the start of the row and the percent used at the end.
            Text(
                stringResource(R.string.home_usage_space_title),
                color = dalvorioTextPrimary,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                stringResource(R.string.home_usage_percent_used, breakdown.percentUsed),
                color = dalvorioTextSecondary,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // The bar receives the merged category map directly plus the breakdown's other and free
        // bytes, so its segments match the legend values below it.
        DriveUsageBar(merged, breakdown.otherBytes, breakdown.freeBytes)
        // Used bytes come from the breakdown, while the total comes straight from the volume
        // reference.
        Text(
            stringResource(
                R.string.home_usage_space_detail,
                formatBytesHuman(breakdown.usedBytes),
                formatBytesHuman(volume.ref.totalBytes),
            ),
            color = dalvorioTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The legend lists all five categories in CATEGORY_ORDER even at zero bytes, muting
            // those rows; the bar, by contrast, leaves zero categories out.
            CATEGORY_ORDER.forEach { type ->
                val bytes = merged[type] ?: 0L
                LegendRow(
                    color = colorForCategory(type),
                    label = stringResource(categoryLabelRes(type)),
                    bytes = bytes,
                    muted = bytes == 0L,
                )
            }
            // The other row appears only when the breakdown reports positive other bytes, matching
            // the bar's other segment.
            if (breakdown.otherBytes > 0L) {
                LegendRow(
                    color = dalvorioTextSecondary,
                    label = stringResource(R.string.home_usage_legend_other),
                    bytes = breakdown.otherBytes,
                    muted = false,
                )
            }
            // The free row is always shown and never muted, even at zero free bytes.
            LegendRow(
                color = dalvorioNavyBorder,
                label = stringResource(R.string.home_usage_legend_free),
                bytes = breakdown.freeBytes,
                muted = false,
            )
        }
        // Muted last-backup line.
        Text(
            lastBackupAt?.let { raw ->
                stringResource(R.string.home_usage_last_backup, formatDateTimePtBr(raw))
            } ?: stringResource(R.string.home_usage_last_backup_never),
            color = dalvorioTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The 48 dp segmented drive-usage bar: non-empty categories in the fixed
 * order, then "other" (if any) and "free", each with an animated width
 * proportional to its bytes and keyed by its segment id.
 */
@Composable
private fun DriveUsageBar(protectedBytes: Map<MediaType, Long>, otherBytes: Long, freeBytes: Long) {
    // Segments are built in a fixed order: positive categories in CATEGORY_ORDER, then other if
    // positive, then free, which is always present.
    val segments = buildList {
        CATEGORY_ORDER.forEach { type ->
            val bytes = protectedBytes[type] ?: 0L
            // Categories with zero or missing bytes get no segment, so they take no width in the
            // bar.
            if (bytes > 0L) {
                add(
                    UsageSegment(
                        id = UsageSegmentId.Category(type),
                        color = colorForCategory(type),
                        bytes = bytes,
                    ),
                )
            }
        }
        // The other segment is added only when otherBytes is positive.
        if (otherBytes > 0L) {
            add(
                UsageSegment(
                    id = UsageSegmentId.Other,
                    color = dalvorioTextSecondary,
                    bytes = otherBytes,
                ),
            )
        }
        // The free segment always keeps a sliver so the bar is never empty.
        add(
            UsageSegment(
                id = UsageSegmentId.Free,
                color = dalvorioNavyBorder,
                bytes = freeBytes.coerceAtLeast(1L),
            ),
        )
    }
    // Free is at least 1, so the total is always at least 1 and the division below never divides
    // by zero. With photos 30, other 10 and free 60, total is 100 and the targets are 0.3, 0.1 and
    // 0.6.
    val total = segments.sumOf { it.bytes }.coerceAtLeast(1L).toFloat()
    // The Row clips to 12 dp rounded corners, so the first and last segments take the rounded
    // ends.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp)),
    ) {
        // key ties each segment's animation state to its id, so when a category appears or
        // disappears the other segments keep their own animated widths instead of taking over a
        // neighbour's.
        segments.forEach { segment ->
            key(segment.id) {
                // The floor keeps every weight positive, because Modifier.weight rejects zero. One
                // free byte on a 1 TB drive gives about 1e-12, raised to 0.0005, so free stays a
                // hairline. Weights are relative, so the floored values need not sum to 1. On
                // first composition the animation starts at its target, so a new segment appears
                // at full width at once.
                val fraction by animateFloatAsState(
                    targetValue = (segment.bytes / total).coerceAtLeast(0.0005f),
                    animationSpec = tween(durationMillis = 450),
                    label = "driveUsageSegment",
                )
                // Each segment fills the bar's height and takes width in proportion to its
                // animated weight.
                Box(
                    modifier = Modifier
                        .weight(fraction)
                        .fillMaxHeight()
                        .background(segment.color),
                )
            }
        }
    }
}

/**
 * One legend row: a 10 dp circular color swatch, the category label, and the
 * formatted byte value. `muted` dims the label for categories with zero
 * protected bytes.
 */
@Composable
private fun LegendRow(color: Color, label: String, bytes: Long, muted: Boolean) {
    // One full-width legend row: swatch, label, then byte value.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The 10 dp swatch is clipped to a circle before the color is drawn, so it shows as a dot.
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(color),
        )
        // Weight 1f lets the label take the leftover width, pushing the byte value to the row's
        // end; muted rows use the secondary color.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = if (muted) dalvorioTextSecondary else dalvorioTextPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The "tnum" feature requests tabular figures, so digits have equal widths and byte values
        // line up across rows.
        Text(
            formatBytesHuman(bytes),
            color = dalvorioTextSecondary,
            style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
        )
    }
}
