/*
 * Renders a one-card status summary of a background USB run from a RunState value, picking text,
 * color and an optional progress bar for each state. Idle renders nothing, and every other state
 * is drawn inside one DalvorioCard through an exhaustive when. Counts and names come from the
 * state and are filled into string resources. Byte sizes and failure reasons go through the shared
 * formatBytesHuman and failReasonText helpers. The composable keeps no state of its own, so it
 * redraws whenever the caller passes a new RunState.
 */
package com.dalvorio.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dalvorio.app.R
import com.dalvorio.app.core.model.RunState
import com.dalvorio.app.ui.failReasonText
import com.dalvorio.app.ui.formatBytesHuman
import com.dalvorio.app.ui.theme.dalvorioGreen
import com.dalvorio.app.ui.theme.dalvorioRed
import com.dalvorio.app.ui.theme.dalvorioTextSecondary
import com.dalvorio.app.ui.theme.dalvorioViolet

@Composable
fun UsbProcessStatusBar(jobState: RunState) {
    // The early return keeps Idle from drawing an empty card; the Idle branch further down exists
    // only so the when stays exhaustive.
    if (jobState is RunState.Idle) {
        return
    }
    DalvorioCard {
        when (jobState) {
            is RunState.Scanning -> {
                Text(
                    text = stringResource(R.string.activity_state_scanning, jobState.found),
                    color = dalvorioViolet,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            is RunState.Planning -> {
                Text(
                    text = stringResource(R.string.activity_state_planning, jobState.candidates),
                    color = dalvorioViolet,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            is RunState.Copying -> {
                // Only the heading resource differs for backlog copies; the detail line below is
                // the same in both cases.
                val title = if (jobState.isBacklog) {
                    R.string.home_status_copying_backlog
                } else {
                    R.string.home_status_copying
                }
                Text(
                    text = stringResource(title),
                    color = dalvorioViolet,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = stringResource(
                        R.string.activity_state_copying,
                        jobState.done,
                        jobState.total,
                        jobState.currentName,
                    ),
                    color = dalvorioTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Fraction of files done, e.g. done 3 of total 12 gives 0.25; a total of zero
                // yields null, so there is no division by zero and no bar is drawn.
                val progress = if (jobState.total > 0) {
                    jobState.done.toFloat() / jobState.total.toFloat()
                } else {
                    null
                }
                if (progress != null) {
                    LinearProgressIndicator(
                        progress = { progress.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The byte line appears only when a byte total is known, meaning it is greater
                // than zero; otherwise only file counts are shown.
                if (jobState.bytesTotal > 0L) {
                    Text(
                        text = "${formatBytesHuman(jobState.bytesDone)} / ${formatBytesHuman(jobState.bytesTotal)}",
                        color = dalvorioTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            is RunState.Verifying -> {
                Text(
                    text = stringResource(R.string.activity_state_verifying, jobState.currentName, jobState.done, jobState.total),
                    color = dalvorioViolet,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            is RunState.CheckingExisting -> {
                Text(
                    text = stringResource(
                        R.string.activity_state_checking_existing,
                        jobState.checked,
                        jobState.total,
                    ),
                    color = dalvorioViolet,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Same fraction as the copying branch, using checked over total, e.g. 5 of 20
                // gives 0.25; a zero total hides the bar.
                val progress = if (jobState.total > 0) {
                    jobState.checked.toFloat() / jobState.total.toFloat()
                } else {
                    null
                }
                if (progress != null) {
                    LinearProgressIndicator(
                        progress = { progress.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            RunState.Cancelling -> {
                Text(stringResource(R.string.home_cancelling), color = dalvorioTextSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            RunState.Cancelled -> {
                Text(
                    stringResource(R.string.activity_state_cancelled_title),
                    color = dalvorioTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            is RunState.Finished -> {
                // Green only when no file failed; a single failure turns the summary red even if
                // other files were copied or aliased.
                Text(
                    stringResource(R.string.home_status_finished_detail, jobState.copied, jobState.aliased, jobState.failed),
                    color = if (jobState.failed == 0) dalvorioGreen else dalvorioRed,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            is RunState.Failed -> {
                Text(
                    text = failReasonText(jobState.reason),
                    color = dalvorioRed,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Idle was already handled by the early return, so this branch draws nothing.
            RunState.Idle -> Unit
        }
    }
}
