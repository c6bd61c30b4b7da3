package com.dalvorio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalvorio.app.R

/**
 * Held as a top-level value so every caller passes the same lambda instance. The RowScope receiver
 * lets it fill a Button content slot. The text is resolved during composition, so it follows the
 * current locale.
 */
internal val changePinLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_action_change_pin))
}

internal val disableLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_action_disable))
}

internal val enableLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_action_enable))
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_action_cancel))
}

internal val confirmLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_action_confirm))
}

/**
 * Reads the same resource as cancelLabel.
 */
internal val cancelSecondLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_action_cancel))
}

internal val confirmSecondLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_action_confirm))
}

internal val useBiometricLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_unlock_use_biometric))
}

internal val usePinLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_unlock_use_pin))
}
