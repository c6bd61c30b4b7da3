/*
 * Renders the cancel control for a running backup in one of three states. Both visible states draw
 * the same full-width outlined button, with labels from shared composable lambdas, so only the
 * label and the enabled flag change.
 */
package com.dalvorio.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dalvorio.app.ui.CancelBackupButtonState

/** Hidden, enabled ("cancel backup") or disabled while cancelling, as [state] says. */
@Composable
fun CancelBackupButton(state: CancelBackupButtonState, onClick: () -> Unit) {
    when (state) {
        CancelBackupButtonState.HIDDEN -> Unit
        CancelBackupButtonState.ENABLED -> OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsCancelBackupButton.homeCancelBackupLambda,
        )
        // Disabled so a second tap cannot reach onClick while a cancel is in progress.
        CancelBackupButtonState.CANCELLING -> OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = false,
            content = ComposableSingletonsCancelBackupButton.homeCancellingLambda,
        )
    }
}
