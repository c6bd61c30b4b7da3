/*
 * Renders a USB category chooser with two preset buttons, a one-line description of the current
 * profile and five toggleable category rows. The composable holds no state of its own: it reads
 * the selection passed in and reports every change as a whole new selection through the callback.
 * The screen only updates once the caller stores that selection and recomposes with it. Preset
 * buttons and single-row toggles both go through that same callback.
 */
package com.dalvorio.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvorio.app.R
import com.dalvorio.app.core.model.UsbCategoryProfile
import com.dalvorio.app.core.model.UsbCategorySelection
import com.dalvorio.app.core.model.USB_CATEGORIES_COMPLETE
import com.dalvorio.app.core.model.USB_CATEGORIES_ESSENTIAL
import com.dalvorio.app.core.model.inferredProfile
import com.dalvorio.app.ui.theme.dalvorioTextSecondary

@Composable
fun UsbCategoryPicker(
    selection: UsbCategorySelection,
    onSelectionChange: (UsbCategorySelection) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The profile is worked out again from the selection on every recomposition, so the
    // description below always matches the selection as currently shown.
    val profile = selection.inferredProfile()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each preset button swaps in its constant selection wholesale, discarding any
            // individual toggles. The equal weights split the row width evenly between the two
            // buttons.
            OutlinedButton(
                onClick = { onSelectionChange(USB_CATEGORIES_ESSENTIAL) },
                modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.usb_category_profile_essential), maxLines = 1) }
            OutlinedButton(
                onClick = { onSelectionChange(USB_CATEGORIES_COMPLETE) },
                modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.usb_category_profile_complete), maxLines = 1) }
        }
        Text(
            when (profile) {
                UsbCategoryProfile.ESSENTIAL -> stringResource(R.string.usb_category_profile_essential_body)
                UsbCategoryProfile.COMPLETE -> stringResource(R.string.usb_category_profile_complete_body)
                // The custom profile covers both a partial mix and an empty selection, so
                // anySelected decides between the custom text and the none-selected text.
                UsbCategoryProfile.CUSTOM -> if (selection.anySelected) {
                    stringResource(R.string.usb_category_profile_custom)
                } else {
                    stringResource(R.string.usb_category_none_selected)
                }
            },
            style = MaterialTheme.typography.bodySmall,
            color = dalvorioTextSecondary,
        )
        // Each row sends a copy of the current selection with only its own field changed, keeping
        // the other four categories as they are.
        CategoryRow(stringResource(R.string.usb_category_photos), selection.photos) {
            onSelectionChange(selection.copy(photos = it))
        }
        CategoryRow(stringResource(R.string.usb_category_videos), selection.videos) {
            onSelectionChange(selection.copy(videos = it))
        }
        CategoryRow(stringResource(R.string.usb_category_documents), selection.documents) {
            onSelectionChange(selection.copy(documents = it))
        }
        CategoryRow(stringResource(R.string.usb_category_audio), selection.audio) {
            onSelectionChange(selection.copy(audio = it))
        }
        CategoryRow(stringResource(R.string.usb_category_messenger_media), selection.messengerMedia) {
            onSelectionChange(selection.copy(messengerMedia = it))
        }
    }
}

/**
 * Draws one labelled category line whose checked state comes from the caller. It is at least 48dp
 * tall and has the checkbox role, so it gives a full-size touch target and is announced as a
 * checkbox.
 */
@Composable
private fun CategoryRow(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row toggles; the checkbox itself only displays the state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The checkbox gets no click handler, so a tap on it reaches the row's toggleable
        // modifier.
        DalvorioCheckbox(checked)
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}
