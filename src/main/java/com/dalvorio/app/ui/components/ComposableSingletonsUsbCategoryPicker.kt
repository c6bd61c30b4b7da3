/*
 * Keeps two RowScope composable lambdas as object-held values, each showing one localized profile
 * label, so callers reuse the same instances rather than building new lambdas.
 */
package com.dalvorio.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalvorio.app.R

internal object ComposableSingletonsUsbCategoryPicker {
  internal val usbCategoryProfileEssentialLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.usb_category_profile_essential))
  }

  internal val usbCategoryProfileCompleteLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.usb_category_profile_complete))
  }
}
