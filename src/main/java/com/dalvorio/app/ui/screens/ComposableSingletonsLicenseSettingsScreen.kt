/*
 * Holds shared composable lambdas that render license-screen button labels from string resources;
 * none captures state, so each value is one instance callers can reuse as a RowScope content slot.
 */
package com.dalvorio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvorio.app.R

// Extração de lambdas sem captura.
internal val licenseActionPayLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.license_action_pay))
}

/**
 * The manage and copy-PIX labels turn off wrapping and cap at one line, so a long translation
 * cannot add height to the button.
 */
internal val licenseActionManageLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.license_action_manage), softWrap = false, maxLines = 1)
}

internal val licensePaymentCopyPixLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.license_payment_copy_pix), softWrap = false, maxLines = 1)
}
