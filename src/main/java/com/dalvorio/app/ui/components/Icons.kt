/*
 * Draws the app's outline icons on a Canvas instead of from vector resources. Each icon converts
 * its grid coordinates through one unit u, a 24th of the canvas's shorter side, so the shapes keep
 * their proportions at any size. The shared line helper turns x, y pairs into a round-capped,
 * round-joined stroked path.
 */
package com.dalvorio.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import kotlin.math.cos
import kotlin.math.sin

// Plain drawn icons on a 24-unit grid, scaled to the requested size.

/** A stroked polyline through the points given as x, y pairs. */
private fun DrawScope.line(color: Color, vararg xy: Float) {
    // For example, a 96px canvas gives u = 4px, so grid point (12, 3) lands at (48, 12).
    val u = size.minDimension / 24f
    val path = Path()
    // xy needs an even count, because each later index i also reads i + 1. The first pair starts
    // the path and every later pair extends it.
    for (i in xy.indices step 2) if (i == 0) path.moveTo(xy[0] * u, xy[1] * u) else path.lineTo(xy[i] * u, xy[i + 1] * u)
    // The stroke is 2 grid units wide, matching the arcs, rings and outlines drawn below.
    drawPath(path, color, style = Stroke(width = 2f * u, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

@Composable
fun HomeIcon(color: Color, size: Dp) = Canvas(Modifier.size(size)) {
    line(color, 3f, 11f, 12f, 3f, 21f, 11f)
    line(color, 5f, 9.5f, 5f, 21f, 19f, 21f, 19f, 9.5f)
}

@Composable
fun ActivityIcon(color: Color, size: Dp) = Canvas(Modifier.size(size)) {
    // A pulse trace that runs flat at y 12, spikes to y 4, drops to y 20 and then flattens again,
    // spanning x 2 to 22.
    line(color, 2f, 12f, 7f, 12f, 10f, 4f, 14f, 20f, 17f, 12f, 22f, 12f)
}

@Composable
fun RestoreIcon(color: Color, size: Dp) = Canvas(Modifier.size(size)) {
    // this.size is needed here because the Dp parameter named size hides the DrawScope size inside
    // the lambda.
    val u = this.size.minDimension / 24f
    // The arc starts at 200 degrees and sweeps 290, which leaves a gap. Its start lies near (4.5,
    // 9.3), where the polyline below draws the arrowhead.
    drawArc(color, 200f, 290f, false, Offset(4f * u, 4f * u), Size(16f * u, 16f * u), style = Stroke(2f * u, cap = StrokeCap.Round))
    line(color, 2f, 6f, 4.5f, 9.5f, 8f, 7.5f)
}

@Composable
fun SettingsIcon(color: Color, size: Dp) = Canvas(Modifier.size(size)) {
    val u = this.size.minDimension / 24f
    drawCircle(color, radius = 4f * u, style = Stroke(2f * u))
    drawCircle(color, radius = 8f * u, style = Stroke(2f * u))
    // Eight spokes 45 degrees apart run from radius 8 to 11 around (12, 12). For i = 2 the angle
    // is 90 degrees, which gives a spoke from (12, 20) to (12, 23).
    repeat(8) { i ->
        val a = Math.toRadians(i * 45.0)
        val c = cos(a).toFloat()
        val s = sin(a).toFloat()
        line(color, 12f + 8f * c, 12f + 8f * s, 12f + 11f * c, 12f + 11f * s)
    }
}

@Composable
fun UsbDriveIcon(tint: Color, size: Dp) = Canvas(Modifier.size(size)) {
    val u = this.size.minDimension / 24f
    drawRoundRect(tint, Offset(8.5f * u, 2f * u), Size(7f * u, 6f * u), style = Stroke(2f * u))
    // The cap above is only outlined, while this body has no style and is therefore filled.
    drawRoundRect(tint, Offset(6f * u, 8f * u), Size(12f * u, 14f * u), CornerRadius(2.5f * u))
}

/** A ring in [tint]; [showCheck] adds the check mark inside it. */
@Composable
fun CheckCircleIcon(tint: Color, size: Dp, showCheck: Boolean) = Canvas(Modifier.size(size)) {
    val u = this.size.minDimension / 24f
    drawCircle(tint, radius = 10f * u, style = Stroke(2f * u))
    if (showCheck) line(tint, 7.5f, 12.5f, 10.5f, 15.5f, 16.5f, 9f)
}
