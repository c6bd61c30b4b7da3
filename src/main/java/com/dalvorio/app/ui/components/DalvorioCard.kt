/*
 * Wraps content in the app's standard card: a rounded card with a thin navy border and the theme's
 * surface color. The caller's composables are stacked inside a padded column.
 */
package com.dalvorio.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvorio.app.ui.theme.dalvorioNavyBorder

/** The app's bordered card; content is stacked in a padded column. */
@Composable
fun DalvorioCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth is chained after the caller's modifier, so it fills whatever width that
    // modifier leaves. The container color follows the current theme's surface rather than a fixed
    // value.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, dalvorioNavyBorder),
    ) {
        // The 16dp padding sits inside the border. spacedBy puts 8dp only between children, not
        // before the first or after the last.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}
