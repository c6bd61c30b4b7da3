package com.dalvorio.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * In tabContentWidth, widthIn comes before fillMaxWidth so filling stops at this cap: a 900dp
 * window gives 640dp, a 400dp window 400dp.
 */
private val TAB_CONTENT_MAX_WIDTH: Dp = 640.dp

/**
 * Full-screen container for tab content: fills the available space and aligns the
 * content at the top center.
 */
@Composable
fun ResponsiveTabContent(
  modifier: Modifier = Modifier,
  content: @Composable BoxScope.() -> Unit,
) {
  // TopCenter keeps width-capped sections horizontally centred.
  Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
    content()
  }
}

/** Caps a section's width at [TAB_CONTENT_MAX_WIDTH] and fills up to it. */
fun Modifier.tabContentWidth(): Modifier =
  this.widthIn(max = TAB_CONTENT_MAX_WIDTH).fillMaxWidth()
