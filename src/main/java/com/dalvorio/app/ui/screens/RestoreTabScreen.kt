/*
 * Renders the restore tab. It keeps only the volumes whose marker lookup returned Found and shows
 * each one as a card with a restore button, or shows an empty-state card when none qualify. The
 * screen holds no state of its own: the volumes, job state and two uuids all come in as
 * parameters, and taps go back out only through onRestore. A pending requested uuid or a job state
 * other than Idle disables every card's button. The two uuids choose which card shows a status
 * line.
 */
package com.dalvorio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvorio.app.R
import com.dalvorio.app.core.model.RunState
import com.dalvorio.app.data.drive.DriveMarkerResult
import com.dalvorio.app.ui.VolumeUiState
import com.dalvorio.app.ui.formatBytesHuman
import com.dalvorio.app.ui.components.DalvorioCard
import com.dalvorio.app.ui.components.ResponsiveTabContent
import com.dalvorio.app.ui.components.ScreenHeader
import com.dalvorio.app.ui.components.UsbDriveIcon
import com.dalvorio.app.ui.components.UsbProcessStatusBar
import com.dalvorio.app.ui.components.tabContentWidth
import com.dalvorio.app.ui.theme.dalvorioRed
import com.dalvorio.app.ui.theme.dalvorioTextSecondary
import com.dalvorio.app.ui.theme.dalvorioViolet

@Composable
fun RestoreTabScreen(
    volumes: List<VolumeUiState>,
    jobState: RunState,
    restoreRequestedUuid: String?,
    restoreNotStartedUuid: String?,
    onRestore: (VolumeUiState) -> Unit,
) {
    // Only Found marker results are offered for restore; volumes with any other marker result are
    // dropped here.
    val restoreCandidates = volumes.filter { it.markerResult is DriveMarkerResult.Found }

    ResponsiveTabContent {
        Column(
            modifier = Modifier.tabContentWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ScreenHeader(title = stringResource(R.string.tab_restore))
            UsbProcessStatusBar(jobState = jobState)

            // The empty card also covers an empty volumes list, since the filtered list is then
            // empty too.
            if (restoreCandidates.isEmpty()) {
                DalvorioCard {
                    Text(
                        text = stringResource(R.string.restore_empty),
                        color = dalvorioTextSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Every card gets the same busy flag. It is true whenever any uuid is pending,
                    // even one for another drive, or when the job is not Idle. The requested and
                    // failedToStart flags match a card by its volume uuid.
                    items(restoreCandidates) { volume ->
                        RestoreDriveCard(
                            volume = volume,
                            requested = volume.ref.volumeUuid == restoreRequestedUuid,
                            busy = restoreRequestedUuid != null || jobState != RunState.Idle,
                            jobState = jobState,
                            failedToStart = volume.ref.volumeUuid == restoreNotStartedUuid,
                            onRestore = onRestore,
                        )
                    }
                }
            }
        }
    }
}

/** One restorable drive; [busy] disables the restore button. */
@Composable
private fun RestoreDriveCard(
    volume: VolumeUiState,
    requested: Boolean,
    busy: Boolean,
    jobState: RunState,
    failedToStart: Boolean,
    onRestore: (VolumeUiState) -> Unit,
) {
    DalvorioCard {
        UsbDriveIcon(tint = dalvorioViolet, size = 28.dp)
        Text(
            text = volume.ref.label,
            style = MaterialTheme.typography.titleMedium,
        )
        // The free byte count is formatted by formatBytesHuman and placed into the home_free_space
        // string.
        Text(
            text = stringResource(
                R.string.home_free_space,
                formatBytesHuman(volume.ref.freeBytes),
            ),
            color = dalvorioTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // The click passes the whole VolumeUiState back up, not just its uuid.
        Button(
            onClick = { onRestore(volume) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) { Text(stringResource(R.string.home_restore)) }

        // The text reads as requesting while the job is still Idle and switches to started once
        // the job state leaves Idle.
        if (requested) {
            Text(
                text = stringResource(
                    if (jobState == RunState.Idle) {
                        R.string.restore_requesting
                    } else {
                        R.string.restore_started
                    },
                ),
                color = dalvorioTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // This is checked independently of requested, so a card can show both status lines at
        // once.
        if (failedToStart) {
            Text(
                text = stringResource(R.string.restore_not_started),
                color = dalvorioRed,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
