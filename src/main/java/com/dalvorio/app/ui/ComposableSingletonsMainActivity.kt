/*
 * Draws the splash image across the available constraints, comparing the image's own
 * width-to-height ratio with the surface's. Surfaces that are not much wider than the image are
 * filled edge to edge with cropping. Wider surfaces show the whole image centred on the splash
 * background colour.
 */
package com.dalvorio.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource

import com.dalvorio.app.R

internal val splashContentLambda: @Composable BoxWithConstraintsScope.() -> Unit =
    { val painter = painterResource(id = R.drawable.splash_image)
        val intrinsicSize = painter.intrinsicSize
        val imageAspectRatio =
            if (intrinsicSize.width > 0f && intrinsicSize.height > 0f) {
                // For example, a 1080×1920 image gives 1080 / 1920 = 0.5625.
                intrinsicSize.width / intrinsicSize.height
            } else {
                // Used when the painter reports a zero size, or an unspecified one whose NaN
                // values fail both comparisons; this avoids dividing by zero.
                0.56279904f
            }
        val surfaceAspectRatio = maxWidth / maxHeight
        // Crop when the surface is not much wider than the image; otherwise fit it on the splash background.
        if (surfaceAspectRatio <= imageAspectRatio * 1.08f) {
            // With an image ratio of 0.5625, the cut-off is 0.6075. A 360×800 surface (0.45) is
            // cropped, while an 800×1280 surface (0.625) is fitted.
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The background fills the bars that ContentScale.Fit leaves on either side of the
            // image.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(id = R.color.splash_background)),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
