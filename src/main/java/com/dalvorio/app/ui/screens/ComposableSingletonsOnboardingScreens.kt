/*
 * Provides capture-free RowScope content lambdas for the recovery, media-access and setup screens.
 * Each renders one Text from a string resource, so editing a resource changes every button that
 * uses its lambda.
 */
package com.dalvorio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvorio.app.R

// Extração de lambdas sem captura.
internal val recoveryConfirmLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.recovery_confirm))
}

internal val recoveryNewDeviceLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.recovery_new_device))
}

internal val mediaAccessGrantLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.media_access_grant))
}

/**
 * This and the next value render the same resource, setup_open_settings, so changing that string
 * changes both buttons.
 */
internal val onboardingOpenSettingsOutlinedLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.setup_open_settings))
}

internal val onboardingOpenSettingsButtonLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.setup_open_settings))
}

/**
 * The battery grant and skip labels read separate resources, so either can be reworded alone.
 */
internal val setupBatteryGrantLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.setup_battery_grant))
}

internal val setupBatterySkipLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.setup_battery_skip))
}
