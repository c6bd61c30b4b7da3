/*
 * Maps each FailReason case to a localized failure string, and only Unknown carries its own detail
 * text.
 */
package com.dalvorio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalvorio.app.R
import com.dalvorio.app.core.model.FailReason

/**
 * Renders a typed [FailReason] into a localized string.
 *
 * For `Unknown`, a non-blank message is appended in parentheses.
 */
@Composable
fun failReasonText(reason: FailReason): String = when (reason) {
    FailReason.DriveDisconnected -> stringResource(R.string.notify_failure_drive_disconnected)
    FailReason.DriveFull -> stringResource(R.string.notify_failure_drive_full)
    FailReason.WriteDenied -> stringResource(R.string.notify_failure_write_denied)
    FailReason.StorageAccessRevoked -> stringResource(R.string.notify_failure_storage_access_revoked)
    is FailReason.Unknown -> {
        val base = stringResource(R.string.notify_failure_unknown)
        // A message of "EIO" gives "<base> (EIO)", while an empty or whitespace-only message
        // returns the base text unchanged.
        if (reason.message.isNotBlank()) "$base (${reason.message})" else base
    }
}
