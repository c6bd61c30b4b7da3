package com.dalvorio.app.ui.screens

import androidx.compose.ui.graphics.Color

/** One segment of the usage breakdown. */
internal data class UsageSegment(val id: UsageSegmentId, val color: Color, val bytes: Long)
