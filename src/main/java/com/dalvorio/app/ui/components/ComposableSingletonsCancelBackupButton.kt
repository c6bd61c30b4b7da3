/*
 * Provides two fixed composable lambdas, each filling a RowScope content slot with one localized
 * Text read through stringResource.
 */
package com.dalvorio.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalvorio.app.R

internal object ComposableSingletonsCancelBackupButton {
  internal val homeCancelBackupLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.home_cancel_backup))
  }

  /**
   * Shows the in-progress cancelling label rather than the cancel action label.
   */
  internal val homeCancellingLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.home_cancelling))
  }
}
