/*
 * Lays out the brand logo and a title side by side, vertically centered. When the call omits the
 * title, it is read from a string resource, so it follows the device locale.
 */
package com.dalvorio.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvorio.app.R

/** Brand logo and a screen title; the title defaults to the app's name. */
@Composable
fun ScreenHeader(title: String = stringResource(R.string.home_title), modifier: Modifier = Modifier) {
    // fillMaxWidth is chained after the caller's modifier, and the 12dp spacing falls only between
    // the logo and the title.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null contentDescription makes accessibility services skip the logo and announce only
        // the title.
        Image(painterResource(R.drawable.dalvorio_header_logo), contentDescription = null, modifier = Modifier.height(24.dp))
        Text(title, style = MaterialTheme.typography.headlineSmall)
    }
}
