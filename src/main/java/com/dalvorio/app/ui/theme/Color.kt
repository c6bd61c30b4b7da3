/*
 * Named colors shared app-wide: the theme builds its scheme from them, and components read some
 * directly.
 */
package com.dalvorio.app.ui.theme

import androidx.compose.ui.graphics.Color

val dalvorioViolet = Color(0xFF7C5CFF)
val dalvorioGreen = Color(0xFF2FBF71)
val dalvorioRed = Color(0xFFE5484D)
val dalvorioAmber = Color(0xFFF5A524)
val dalvorioTextPrimary = Color(0xFFF2F4FA)
val dalvorioTextSecondary = Color(0xFF9AA3BF)
val dalvorioNavyBorder = Color(0xFF2A3558)
