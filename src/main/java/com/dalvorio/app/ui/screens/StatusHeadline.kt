package com.dalvorio.app.ui.screens

import androidx.compose.ui.graphics.Color

/** The plain-language state line. */
internal data class StatusHeadline(val color: Color, val text: String, val showCheck: Boolean)
