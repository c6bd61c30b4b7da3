/*
 * Builds the settings tab as a single lazy column of cards. It reads stored values from
 * AppSettings and the graph, and hands every change outward through callbacks or graph calls.
 * Local Compose state holds only the rename editor's mode and draft, the license status read from
 * a coordinator, and a flag that shows the category permission message. The license card shows
 * whatever toDisplay makes of a null status until the one-time LaunchedEffect fills in the
 * coordinator's status. The USB preset rows run through a category activator, while the scope rows
 * and the custom row just open other screens. Private row composables and versionNameOf supply the
 * repeated radio and permission layouts and the footer version text.
 */
package com.dalvorio.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvorio.app.AppGraph
import com.dalvorio.app.R
import com.dalvorio.app.core.model.RunState
import com.dalvorio.app.core.model.SelectionMode
import com.dalvorio.app.core.model.USB_CATEGORIES_COMPLETE
import com.dalvorio.app.core.model.USB_CATEGORIES_ESSENTIAL
import com.dalvorio.app.core.model.UsbCategoryProfile
import com.dalvorio.app.core.model.UsbCategoryResolver
import com.dalvorio.app.core.model.UsbCategorySelection
import com.dalvorio.app.core.model.inferredProfile
import com.dalvorio.app.data.settings.AppSettings
import com.dalvorio.app.data.settings.resolvedDeviceName
import com.dalvorio.app.license.LicenseCoordinatorFactory
import com.dalvorio.app.license.LicenseStatus
import com.dalvorio.app.license.toDisplay
import com.dalvorio.app.security.AppLockSettings
import com.dalvorio.app.ui.components.DalvorioCard
import com.dalvorio.app.ui.components.ResponsiveTabContent
import com.dalvorio.app.ui.components.UsbProcessStatusBar
import com.dalvorio.app.ui.components.tabContentWidth
import com.dalvorio.app.ui.theme.dalvorioGreen
import com.dalvorio.app.ui.theme.dalvorioRed
import com.dalvorio.app.ui.theme.dalvorioTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Settings tab: backup scope, USB categories, device name, license, app lock, known drives and permissions. */
@Composable
fun SettingsTabScreen(
    graph: AppGraph,
    settings: AppSettings,
    context: Context,
    scope: CoroutineScope,
    jobState: RunState,
    storageGranted: Boolean,
    batteryGranted: Boolean,
    notificationsGranted: Boolean,
    isDeviceOwner: Boolean,
    onEditScope: () -> Unit,
    onOpenUsbCategories: () -> Unit,
    onApplyUsbCategoryProfile: (UsbCategorySelection) -> Unit,
    onOpenStorageSettings: () -> Unit,
    onOpenBatterySettings: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenAppLock: () -> Unit,
    onOpenUsbLockScreenAssistSettings: () -> Unit,
    onOpenLicense: () -> Unit,
) {
    // editingName switches the device card between showing the name and showing the editor.
    // nameDraft holds the unsaved text, and the Rename button reseeds it every time the editor
    // opens.
    var editingName by remember { mutableStateOf(false) }
    var nameDraft by remember { mutableStateOf("") }
    // The default AppLockSettings gives the first frame a value before the controller's flow
    // emits, so AppLockSummaryCard never receives null.
    val lockSettings by graph.appLockController.settings.collectAsState(initial = AppLockSettings())
    // These two stay at null and false until the effect below assigns them. Because toDisplay is
    // called on a nullable receiver, the card renders in that empty state too.
    var licenseStatus by remember { mutableStateOf<LicenseStatus?>(null) }
    var licenseCacheOffline by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once each time the screen enters composition. Recompositions do not
    // query the coordinator again, but leaving the tab and coming back does.
    LaunchedEffect(Unit) {
        // A new coordinator is built on each run and not kept. Its two answers are read in order,
        // and each assignment triggers a recomposition of the license card.
        val coordinator = LicenseCoordinatorFactory.create(context, graph.licenseIdentityStore)
        licenseStatus = coordinator.cachedStatus()
        licenseCacheOffline = coordinator.isShowingCachedOffline()
    }
    // This is recomputed on every recomposition using the current time in whole seconds, for
    // example 12_345_678 ms / 1000 = 12_345. Time-relative text therefore only changes when
    // something else causes a recomposition.
    val licenseDisplay = licenseStatus.toDisplay(
        nowEpochS = System.currentTimeMillis() / 1000,
        cacheOffline = licenseCacheOffline,
    )
    // Nothing on this screen resets this flag. Once set, the message below the profile rows stays
    // until the screen leaves composition.
    var categoryPermissionFeedback by remember { mutableStateOf(false) }
    // The trailing block only sets the feedback flag. It is the activator's way of making the
    // permission message appear inside the scope card.
    val activateUsbCategories = rememberCategoryActivator {
        categoryPermissionFeedback = true
    }

    ResponsiveTabContent {
        LazyColumn(
            modifier = Modifier.tabContentWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text(
                    text = stringResource(R.string.settings_title),
                    style = MaterialTheme.typography.titleLarge,
                )
            }

            item {
                UsbProcessStatusBar(jobState)
            }

            item {
                // The profile is inferred again from the resolved selection on every
                // recomposition. The three profile rows therefore mirror the stored selection, and
                // a profile matching none of the three leaves all of them unselected.
                val profile = UsbCategoryResolver.resolve(settings.usbCategorySelection).inferredProfile()
                DalvorioCard {
                    // Both scope rows call onEditScope, whichever one is tapped. The radio state
                    // only mirrors folderSelection.mode, and the actual change happens on the
                    // scope editor screen.
                    ScopeRadioRow(
                        text = stringResource(R.string.scope_gate_all_photos),
                        selected = settings.folderSelection.mode == SelectionMode.ALL_PHOTOS,
                        onClick = onEditScope,
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                    ScopeRadioRow(
                        text = stringResource(R.string.scope_gate_selected_folders),
                        selected = settings.folderSelection.mode == SelectionMode.SELECTED_FOLDERS,
                        onClick = onEditScope,
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                    // The Essential and Complete rows pass a fixed preset and the apply callback
                    // to the activator instead of calling onApplyUsbCategoryProfile directly.
                    // Whether the apply runs is therefore up to the activator.
                    ProfileRadioRow(
                        text = stringResource(R.string.usb_category_profile_essential),
                        selected = profile == UsbCategoryProfile.ESSENTIAL,
                        onClick = { activateUsbCategories(USB_CATEGORIES_ESSENTIAL, onApplyUsbCategoryProfile) },
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                    ProfileRadioRow(
                        text = stringResource(R.string.usb_category_profile_complete),
                        selected = profile == UsbCategoryProfile.COMPLETE,
                        onClick = { activateUsbCategories(USB_CATEGORIES_COMPLETE, onApplyUsbCategoryProfile) },
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                    // Custom applies nothing here; it opens the category screen. Its radio shows
                    // as selected only when the inferred profile comes out as CUSTOM.
                    ProfileRadioRow(
                        text = stringResource(R.string.usb_category_profile_custom),
                        selected = profile == UsbCategoryProfile.CUSTOM,
                        onClick = onOpenUsbCategories,
                        trailing = {
                            Text(stringResource(R.string.scope_gate_open_category_filter))
                        },
                    )
                    // The denial message appears under the profile rows, inside the same card, so
                    // it stays next to the choice that caused it.
                    if (categoryPermissionFeedback) {
                        Text(
                            text = stringResource(R.string.usb_category_permission_denied_feedback),
                            color = dalvorioRed,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            item {
                Text(
                    text = stringResource(R.string.settings_general_section),
                    style = MaterialTheme.typography.titleSmall,
                )
            }

            item {
                DalvorioCard {
                    Text(
                        text = stringResource(R.string.settings_device_section),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // In editing mode the stored name is not shown; only the draft field, a hint
                    // and the Save and Cancel buttons appear.
                    if (editingName) {
                        OutlinedTextField(
                            value = nameDraft,
                            onValueChange = { nameDraft = it },
                            singleLine = true,
                        )
                        Text(
                            text = stringResource(R.string.device_name_hint),
                            color = dalvorioTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Button(
                                onClick = {
                                    val newName = nameDraft.trim()
                                    scope.launch {
                                        graph.renameDevice(newName)
                                        editingName = false
                                    }
                                },
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(stringResource(R.string.action_save))
                            }
                            OutlinedButton(
                                onClick = { editingName = false },
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(stringResource(R.string.action_cancel))
                            }
                        }
                    } else {
                        // The same resolvedDeviceName value is displayed and used to seed the
                        // draft, so the editor opens with exactly the text that was shown.
                        Text(resolvedDeviceName(settings))
                        TextButton(onClick = {
                            nameDraft = resolvedDeviceName(settings)
                            editingName = true
                        }) {
                            Text(stringResource(R.string.action_rename))
                        }
                    }
                }
            }

            item {
                LicenseSummaryCard(
                    display = licenseDisplay,
                    onOpen = onOpenLicense,
                )
            }

            item {
                AppLockSummaryCard(
                    settings = lockSettings,
                    onOpen = onOpenAppLock,
                )
            }

            item {
                DalvorioCard {
                    Text(
                        text = stringResource(R.string.settings_drives_section),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // An empty list gets a placeholder line instead of an empty card body.
                    if (settings.knownDrives.isEmpty()) {
                        Text(stringResource(R.string.settings_drives_empty), color = dalvorioTextSecondary)
                    } else {
                        // Only each drive's label is shown, one line per drive, in list order.
                        settings.knownDrives.forEach { drive ->
                            Text(drive.label)
                        }
                    }
                }
            }

            item {
                Text(
                    text = stringResource(R.string.settings_permissions_section),
                    style = MaterialTheme.typography.titleSmall,
                )
            }

            item {
                PermissionRow(
                    text = stringResource(R.string.settings_permission_storage),
                    granted = storageGranted,
                    onClick = onOpenStorageSettings,
                )
            }

            item {
                PermissionRow(
                    text = stringResource(R.string.settings_permission_battery),
                    granted = batteryGranted,
                    onClick = onOpenBatterySettings,
                )
            }

            item {
                // The whole card is clickable, like PermissionRow. It also has a body text, so its
                // granted or denied status line is built here rather than through PermissionRow.
                DalvorioCard(modifier = Modifier.clickable(onClick = onOpenNotificationSettings)) {
                    Text(
                        text = stringResource(R.string.settings_notifications_title),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = stringResource(R.string.settings_notifications_body),
                        color = dalvorioTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    val status = if (notificationsGranted) {
                        stringResource(R.string.settings_permission_granted)
                    } else {
                        stringResource(R.string.settings_permission_denied)
                    }
                    Text(
                        text = status,
                        color = if (notificationsGranted) dalvorioGreen else dalvorioRed,
                    )
                }
            }

            // The version text comes from versionNameOf, which gives "?" when the package info
            // can't be used.
            item {
                Text(
                    text = stringResource(R.string.settings_version, versionNameOf(context)),
                    color = dalvorioTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * The row and its RadioButton share one onClick, so a tap on the text or on the button does the
 * same thing. The radio never changes its own state.
 */
@Composable
private fun ScopeRadioRow(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Unlike ScopeRadioRow, this row enforces a 48 dp minimum height and accepts an optional trailing
 * slot. The trailing content sits after the weighted text, which pushes it to the end of the row.
 */
@Composable
private fun ProfileRadioRow(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    trailing: @Composable (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        // When trailing is null, nothing is drawn after the text.
        trailing?.invoke()
    }
}

/**
 * The whole card is clickable. The label sits at the start and the coloured status at the end,
 * spread apart by SpaceBetween.
 */
@Composable
private fun PermissionRow(
    text: String,
    granted: Boolean,
    onClick: () -> Unit,
) {
    DalvorioCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = text,
                style = MaterialTheme.typography.titleMedium,
            )
            // The granted flag picks both the status string and its colour, green when granted and
            // red otherwise, so the two always agree.
            val status = if (granted) {
                stringResource(R.string.settings_permission_granted)
            } else {
                stringResource(R.string.settings_permission_denied)
            }
            Text(
                text = status,
                color = if (granted) dalvorioGreen else dalvorioRed,
            )
        }
    }
}

/** Installed version name, or "?" when it can't be read. */
private fun versionNameOf(context: Context): String =
    try {
        // Flags 0 asks for no extra package details. A null versionName and any exception thrown
        // by the lookup both end as "?".
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    } catch (e: Exception) {
        "?"
    }
