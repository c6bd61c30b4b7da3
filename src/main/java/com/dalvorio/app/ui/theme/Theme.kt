/*
 * Applies a fixed dark Material3 color scheme, built from the app's named colors, to everything
 * composed inside DalvorioTheme.
 */
package com.dalvorio.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed keep darkColorScheme's defaults. Primary and secondary share the violet, and
 * outline reuses the card border color.
 */
private val DalvorioColors = darkColorScheme(
    primary = dalvorioViolet,
    secondary = dalvorioViolet,
    tertiary = dalvorioGreen,
    background = Color(0xFF0F1630),
    surface = Color(0xFF161F3D),
    surfaceVariant = dalvorioNavyBorder,
    onBackground = dalvorioTextPrimary,
    onSurface = dalvorioTextPrimary,
    onSurfaceVariant = dalvorioTextSecondary,
    outline = dalvorioNavyBorder,
    error = dalvorioRed,
)

@Composable
fun DalvorioTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DalvorioColors, content = content)
}
