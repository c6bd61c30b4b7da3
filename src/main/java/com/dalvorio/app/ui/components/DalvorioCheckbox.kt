/*
 * Draws a checkbox in the app's violet and secondary-text colors that shows a state without
 * reacting to taps itself.
 */
package com.dalvorio.app.ui.components

import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import com.dalvorio.app.ui.theme.dalvorioTextSecondary
import com.dalvorio.app.ui.theme.dalvorioViolet

/** Display-only checkbox: the enclosing row handles the toggle. */
@Composable
fun DalvorioCheckbox(checked: Boolean) {
    // A null onCheckedChange leaves the checkbox non-interactive, so changing checked depends
    // entirely on the caller.
    Checkbox(
        checked = checked,
        onCheckedChange = null,
        colors = CheckboxDefaults.colors(checkedColor = dalvorioViolet, uncheckedColor = dalvorioTextSecondary),
    )
}
