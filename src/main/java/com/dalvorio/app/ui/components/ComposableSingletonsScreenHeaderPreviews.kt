/*
 * Holds two composable lambdas that render ScreenHeader with 8 dp padding, one passing an explicit
 * title and one relying on the parameter's default.
 */
package com.dalvorio.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsScreenHeaderPreviews {
  /**
   * Passes a long title containing non-ASCII characters written as Unicode escapes.
   */
  internal val longTitlePreviewLambda: @Composable () -> Unit = {
    ScreenHeader(
      title = "Ajustes de sincroniza\u00e7\u00e3o avan\u00e7ados",
      modifier = Modifier.padding(8.dp))
  }

  // Title left at its default value
  internal val defaultTitlePreviewLambda: @Composable () -> Unit = {
    ScreenHeader(
      modifier = Modifier.padding(8.dp))
  }
}
