/*
 * Supplies capture-free composable content for the restore tab. The ColumnScope block stacks a
 * titleMedium title above a bodyMedium body tinted with dalvorioTextSecondary for the empty state,
 * so its look follows the MaterialTheme typography and that color value.
 */
package com.dalvorio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvorio.app.R
import com.dalvorio.app.ui.theme.dalvorioTextSecondary

// Extração de lambdas sem captura.
internal val restoreEmptyStateLambda: @Composable ColumnScope.() -> Unit = {
    Text(
        stringResource(R.string.restore_empty_title),
        style = MaterialTheme.typography.titleMedium
    )
    Text(
        stringResource(R.string.restore_empty_body),
        color = dalvorioTextSecondary,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * The RowScope receiver lets this fill a button's content slot, and its label text comes from the
 * restore_drive_action resource.
 */
internal val restoreDriveActionLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.restore_drive_action))
}
