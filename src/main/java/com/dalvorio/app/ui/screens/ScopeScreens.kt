/*
 * Drives the screens for choosing what the app backs up: a three-step first-run gate, an editor
 * for the folder scope and an editor for USB media categories. Every category change goes through
 * one permission handshake from rememberCategoryActivator, which asks only for the media
 * permissions still missing. It hands the caller the selection as reconciled with the grant
 * result. The folder screens share FolderPickerBody: its parent owns the flag that switches
 * between the two option buttons and a folder list, while the body owns the scanned folders and
 * the checked set.
 */
package com.dalvorio.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dalvorio.app.DalvoRioApp
import com.dalvorio.app.R
import com.dalvorio.app.core.model.FolderSelection
import com.dalvorio.app.core.model.SelectionMode
import com.dalvorio.app.core.model.USB_CATEGORIES_COMPLETE
import com.dalvorio.app.core.model.UsbCategoryPermissionGate
import com.dalvorio.app.core.model.UsbCategorySelection
import com.dalvorio.app.ui.components.DalvorioCheckbox
import com.dalvorio.app.ui.components.ScreenHeader
import com.dalvorio.app.ui.components.UsbCategoryPicker
import com.dalvorio.app.ui.splitFolderDisplay
import com.dalvorio.app.ui.theme.dalvorioRed
import com.dalvorio.app.ui.theme.dalvorioTextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each field's position in the saved list is the index restore reads back, so save and restore
 * must keep the same order. For example, a saved list of true, false, false, false, false, true
 * restores with only photos and chosen set.
 */
private val usbCategorySelectionSaver = listSaver<UsbCategorySelection, Any>(
    save = {
        listOf(it.photos, it.videos, it.documents, it.audio, it.messengerMedia, it.chosen)
    },
    restore = {
        UsbCategorySelection(
            photos = it[0] as Boolean,
            videos = it[1] as Boolean,
            documents = it[2] as Boolean,
            audio = it[3] as Boolean,
            messengerMedia = it[4] as Boolean,
            chosen = it[5] as Boolean,
        )
    },
)

// The Set<String> companion for rememberSaveable (Saver is invariant).
private val stringSetSaver = listSaver<Set<String>, String>(
    save = { it.toList() },
    restore = { it.toSet() },
)

/**
 * The video and audio media permissions that are currently granted.
 */
private fun grantedVideoAudioPermissions(context: Context): Set<String> =
    listOf(UsbCategoryPermissionGate.READ_MEDIA_VIDEO, UsbCategoryPermissionGate.READ_MEDIA_AUDIO)
        .filterTo(mutableSetOf()) { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/**
 * True permanent denial per Android: not granted AND the system no longer shows a
 * rationale. The launcher callback can't tell "just denied" from "permanently denied",
 * so this is queried at render time instead.
 */
private fun isPermanentlyDenied(context: Context, permission: String): Boolean {
    // A context that is not itself an Activity yields false, so the caller offers another request
    // rather than the settings link.
    val activity = context as? Activity ?: return false
    return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED &&
        !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
}

/**
 * Builds the intent for this app's system details page, addressed by a package: URI of the running
 * package name.
 */
private fun appSettingsIntent(context: Context): Intent = Intent(
    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    Uri.parse("package:${context.packageName}"),
)

/**
 * Request handshake for [UsbCategoryPermissionGate]: each selection change asks the system
 * only for the media permissions the target selection still needs. The callback receives
 * the selection reconciled with the grant result; [onDenied] runs when the result
 * changed the requested selection.
 */
@Composable
fun rememberCategoryActivator(
    onDenied: () -> Unit,
): (UsbCategorySelection, (UsbCategorySelection) -> Unit) -> Unit {
    // Read when the returned function runs, to check which video and audio permissions are already
    // granted.
    val context = LocalContext.current
    // Target of the outstanding request, kept only with remember. The launcher callback ignores
    // any result that arrives while this is null.
    var pending by remember { mutableStateOf<UsbCategorySelection?>(null) }
    var onGranted by remember { mutableStateOf<((UsbCategorySelection) -> Unit)?>(null) }
    // The result map goes to UsbCategoryPermissionGate.applyGrantResult together with the
    // selection that was asked for.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        // Capture-then-clear BEFORE invoking: a re-entrant request from the callback must
        // not be clobbered by a clear that runs after it.
        val batch = pending ?: return@rememberLauncherForActivityResult
        // Reads the callback before the clears below, because onGranted is set to null right
        // after.
        val callback = onGranted
        pending = null
        onGranted = null
        // The reconciled selection is what the caller receives, not the requested target.
        val reconciled = UsbCategoryPermissionGate.applyGrantResult(batch, results)
        // Any difference from the requested selection counts as a denial, so onDenied runs before
        // the caller's callback sees the reduced selection.
        if (reconciled != batch) onDenied()
        callback?.invoke(reconciled)
    }
    // The returned function computes the request from the target, the running SDK level and the
    // currently granted video and audio permissions.
    return { target, callback ->
        val request = UsbCategoryPermissionGate.permissionsToRequest(
            target,
            Build.VERSION.SDK_INT,
            grantedVideoAudioPermissions(context),
        )
        // With nothing to request, the callback runs at once with the target unchanged and
        // onDenied is not called.
        if (request.isEmpty()) {
            callback(target)
        } else {
            // Both values are stored before launch so the result callback can find them.
            pending = target
            onGranted = callback
            launcher.launch(request.toTypedArray())
        }
    }
}

/**
 * Runs a three-step flow, from intent to categories to folders, ending in a single onConfirm call
 * with a folder scope and a category selection. The step, the selection and the chooser flag are
 * all saveable, so the current step survives rotation.
 */
@Composable
fun ScopeGateScreen(
    onConfirm: (FolderSelection, UsbCategorySelection) -> Unit,
) {
    // Starts at INTENT, and only the buttons and back handlers below change it.
    var gateStep by rememberSaveable { mutableStateOf(GateStep.INTENT) }
    var selection by rememberSaveable(
        stateSaver = usbCategorySelectionSaver,
    ) { mutableStateOf(UsbCategorySelection()) }
    // True once the user has tapped the selected-folders option and the folder chooser is shown.
    var choosingFolders by rememberSaveable { mutableStateOf(false) }
    // Only ever set to true on this screen, and its message shows only on the categories step.
    var permissionDenied by rememberSaveable { mutableStateOf(false) }
    val activate = rememberCategoryActivator(onDenied = { permissionDenied = true })
    // Back steps back within the gate.
    BackHandler(enabled = gateStep == GateStep.CATEGORIES) { gateStep = GateStep.INTENT }
    // The two FOLDERS handlers test opposite values of choosingFolders, so at most one is enabled.
    // On INTENT none is enabled, and back goes to the enclosing dispatcher.
    BackHandler(enabled = gateStep == GateStep.FOLDERS && !choosingFolders) { gateStep = GateStep.CATEGORIES }
    BackHandler(enabled = gateStep == GateStep.FOLDERS && choosingFolders) { choosingFolders = false }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each step replaces the whole body of the column.
            when (gateStep) {
                // The first step offers two choices: protect everything at once, or go on to
                // choose media types.
                GateStep.INTENT -> {
                    Text(
                        stringResource(R.string.scope_gate_title),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    // Protect all asks for the full category set and confirms with whatever was
                    // granted. A denial therefore still confirms, with ALL_PHOTOS and fewer
                    // categories.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Primary: the one-tap "Protect all" path.
                        Button(
                            onClick = {
                                activate(USB_CATEGORIES_COMPLETE) { granted ->
                                    onConfirm(FolderSelection(SelectionMode.ALL_PHOTOS), granted)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.onboarding_protect_all)) }
                        Text(
                            stringResource(R.string.onboarding_protect_all_body),
                            color = dalvorioTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Moves to the category step without asking for any permission.
                        OutlinedButton(
                            onClick = { gateStep = GateStep.CATEGORIES },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.onboarding_choose_types)) }
                    }
                }
                // The category step shows the picker, any denial message and one Continue button.
                GateStep.CATEGORIES -> {
                    Text(
                        stringResource(R.string.usb_category_step_title),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    // The box changes only when the activator's callback writes the granted
                    // selection. While a request is in flight, the picker keeps showing the old
                    // state.
                    UsbCategoryPicker(
                        selection = selection,
                        // No auto-advance. The box flips here; the gate
                        // advances only when the single Continue button below is tapped.
                        onSelectionChange = { next ->
                            activate(next) { granted -> selection = granted }
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // Appears after any request came back reduced, and stays for the life of this
                    // screen state.
                    if (permissionDenied) {
                        Text(
                            stringResource(R.string.usb_category_permission_denied_feedback),
                            color = dalvorioRed,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Marks the selection as chosen and moves to folders without asking for any
                    // permission.
                    Button(
                        onClick = {
                            selection = selection.copy(chosen = true)
                            gateStep = GateStep.FOLDERS
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.onboarding_pick_folders)) }
                }
                // Both confirm paths pass on the category selection built on the previous step.
                GateStep.FOLDERS -> {
                    // Two-tap sub-step: the buttons show first, no folder list yet.
                    Text(
                        stringResource(R.string.scope_gate_title),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    // Starts with no folders checked. normalizedFolders is applied to the checked
                    // folders before they are confirmed.
                    FolderPickerBody(
                        choosingFolders = choosingFolders,
                        onChoosingFoldersChange = { choosingFolders = it },
                        modifier = Modifier.weight(1f),
                        allPhotosLabel = R.string.scope_gate_all_photos,
                        selectedFoldersLabel = R.string.scope_gate_selected_folders,
                        initialSelected = emptySet(),
                        onAllPhotos = {
                            onConfirm(FolderSelection(SelectionMode.ALL_PHOTOS), selection)
                        },
                        onFoldersSelected = { folders ->
                            onConfirm(
                                FolderSelection(
                                    mode = SelectionMode.SELECTED_FOLDERS,
                                    folders = FolderSelection.normalizedFolders(folders),
                                ),
                                selection,
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Edits an existing folder scope. It returns a new FolderSelection through onSave, or leaves
 * through onCancel without saving.
 */
@Composable
fun ScopeEditScreen(
    current: FolderSelection,
    onSave: (FolderSelection) -> Unit,
    onCancel: () -> Unit,
) {
    // An existing folder scope opens directly in the folder chooser with its stored folders preselected.
    var choosingFolders by rememberSaveable { mutableStateOf(current.mode == SelectionMode.SELECTED_FOLDERS) }
    // Back first closes the folder chooser. With the chooser closed, back cancels the whole edit.
    BackHandler(enabled = choosingFolders) { choosingFolders = false }
    BackHandler(enabled = !choosingFolders) { onCancel() }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.scope_edit_title),
                style = MaterialTheme.typography.headlineSmall,
            )
            // The stored folders are preselected only when the current mode is SELECTED_FOLDERS.
            // An ALL_PHOTOS scope opens with nothing checked.
            FolderPickerBody(
                choosingFolders = choosingFolders,
                onChoosingFoldersChange = { choosingFolders = it },
                modifier = Modifier.weight(1f),
                allPhotosLabel = R.string.scope_gate_all_photos,
                selectedFoldersLabel = R.string.scope_gate_selected_folders,
                initialSelected = if (current.mode == SelectionMode.SELECTED_FOLDERS) current.folders.toSet() else emptySet(),
                onAllPhotos = {
                    onSave(FolderSelection(SelectionMode.ALL_PHOTOS))
                },
                onFoldersSelected = { folders ->
                    onSave(
                        FolderSelection(
                            mode = SelectionMode.SELECTED_FOLDERS,
                            folders = FolderSelection.normalizedFolders(folders),
                        )
                    )
                },
            )
            // Cancel is offered only while the folder chooser is not open.
            if (!choosingFolders) {
                // Cancel calls onCancel directly and drops any checked folders.
                TextButton(onClick = onCancel) { Text(stringResource(R.string.usb_category_edit_cancel)) }
            }
        }
    }
}

/**
 * USB backup scope editing: the media-category picker pre-filled from the current
 * selection. Back and Cancel discard changes; Save delivers the selection marked as chosen.
 */
@Composable
fun UsbCategoryEditScreen(
    current: UsbCategorySelection,
    onSave: (UsbCategorySelection) -> Unit,
    onCancel: () -> Unit,
) {
    // Seeded from current only when this state is first created. Later changes to current do not
    // reset it while the state is kept.
    var selection by rememberSaveable(
        stateSaver = usbCategorySelectionSaver,
    ) { mutableStateOf(current) }
    // Shown only when no permission is still blocked, as the branch below requires.
    var permissionDenied by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    val activate = rememberCategoryActivator(onDenied = { permissionDenied = true })
    // Back always cancels, since this screen has no inner step.
    BackHandler(onBack = onCancel)

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ScreenHeader(stringResource(R.string.usb_category_edit_title))
            // Changes go through the activator, so the selection only holds what the grant result
            // allowed.
            UsbCategoryPicker(
                selection = selection,
                // No auto-advance; confirm only via the Save/Cancel buttons below.
                onSelectionChange = { next ->
                    activate(next) { granted -> selection = granted }
                },
                modifier = Modifier.weight(1f),
            )
            // Permissions still missing for the selection; permanently denied ones can only be granted in system settings.
            val blocked = remember(selection, context) {
                // Recomputed whenever the selection or the context changes, using the same request
                // rule as the activator.
                UsbCategoryPermissionGate.permissionsToRequest(
                    selection,
                    Build.VERSION.SDK_INT,
                    grantedVideoAudioPermissions(context),
                )
            }
            // Missing permissions take priority over the plain denial message.
            if (blocked.isNotEmpty()) {
                // If even one missing permission is permanently denied, the screen offers system
                // settings instead of another request.
                val permanent = blocked.any { isPermanentlyDenied(context, it) }
                Text(
                    stringResource(R.string.usb_category_permission_action_needed),
                    color = dalvorioRed,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (permanent) {
                    // Opens this app's system details page, where the user can grant the
                    // permission by hand.
                    TextButton(onClick = { context.startActivity(appSettingsIntent(context)) }) {
                        Text(stringResource(R.string.usb_category_permission_open_settings))
                    }
                } else {
                    // Runs the same handshake again for the current selection and stores the
                    // reconciled result.
                    TextButton(onClick = { activate(selection) { granted -> selection = granted } }) {
                        Text(stringResource(R.string.usb_category_permission_try_again))
                    }
                }
            } else if (permissionDenied) {
                Text(
                    stringResource(R.string.usb_category_permission_denied_feedback),
                    color = dalvorioRed,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Cancel and Save get equal width, each weighted 1f.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onCancel,
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.usb_category_edit_cancel)) }
                // Saves the selection marked as chosen, even if it equals current.
                Button(
                    onClick = { onSave(selection.copy(chosen = true)) },
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.usb_category_edit_save)) }
            }
        }
    }
}

/**
 * Shows either two option buttons or a checkable list of folders, depending on the choosingFolders
 * flag owned by the parent. The folder list is scanned off the main thread the first time the list
 * is opened. The scanned folders and the loaded flag are held only with remember, while the
 * checked set is saveable.
 */
@Composable
private fun FolderPickerBody(
    modifier: Modifier = Modifier,
    initialSelected: Set<String>,
    choosingFolders: Boolean,
    onChoosingFoldersChange: (Boolean) -> Unit,
    allPhotosLabel: Int,
    selectedFoldersLabel: Int,
    onAllPhotos: () -> Unit,
    onFoldersSelected: (List<String>) -> Unit,
) {
    // The application context is used to reach the app's dependency graph.
    val context = LocalContext.current
    // This cast requires the application class to be DalvoRioApp; any other application class
    // throws ClassCastException here.
    val appGraph = (context.applicationContext as DalvoRioApp).appGraph
    // Not saveable, so a recreated screen scans the folders again when the list is open.
    var folders by remember { mutableStateOf(emptyList<String>()) }
    // Saveable so checked folders survive rotation and process death.
    var selected by rememberSaveable(
        stateSaver = stringSetSaver,
    ) { mutableStateOf(initialSelected) }
    // Goes true only after a scan finishes, and an empty result still counts as loaded.
    var loaded by remember { mutableStateOf(false) }

    // Scan lazily once the user has opted into choosing folders.
    LaunchedEffect(choosingFolders) {
        // The scan runs once; leaving the list and opening it again reuses the same folders. If
        // choosingFolders flips while a scan runs, the effect is cancelled, loaded stays false and
        // the next opening scans again.
        if (choosingFolders && !loaded) {
            // availableFolders runs on the IO dispatcher, and the state is written back on the
            // effect's own context.
            folders = withContext(Dispatchers.IO) { appGraph.availableFolders() }
            loaded = true
        }
    }

    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The buttons are shown first; nothing is scanned until the list is opened.
        if (!choosingFolders) {
            // The buttons show immediately, without scanning any folders.
            Button(onClick = onAllPhotos, modifier = Modifier.fillMaxWidth()) { Text(stringResource(allPhotosLabel)) }
            OutlinedButton(
                // Folder chooser opens; we lazily scan once entered.
                onClick = { onChoosingFoldersChange(true) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(selectedFoldersLabel)) }
        } else {
            Text(
                stringResource(R.string.scope_gate_folders_hint),
                color = dalvorioTextSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The loading text takes the list's weighted space, so the confirm row stays at the
            // bottom.
            if (!loaded) {
                Text(
                    stringResource(R.string.scope_gate_loading_folders),
                    color = dalvorioTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
            } else if (folders.isEmpty()) {
                // An empty scan result shows a message, and nothing can be checked.
                Text(
                    stringResource(R.string.scope_gate_no_folders_found),
                    color = dalvorioTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
            } else {
                // Only this branch makes folders checkable, and it fills the space left above the
                // confirm row.
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // Items have no explicit key, so rows are matched by position.
                    items(folders) { folder ->
                        FolderRow(
                            folder = folder,
                            checked = folder in selected,
                            onCheckedChange = { checked ->
                                selected = if (checked) selected + folder else selected - folder
                            },
                        )
                    }
                }
            }
            // The confirm row sits directly under the list.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Going back to the options keeps the checked folders for the next time the list
                // opens.
                OutlinedButton(
                    onClick = { onChoosingFoldersChange(false) },
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.scope_gate_back_to_options)) }
                // Disabled while nothing is checked, so onFoldersSelected never receives an empty
                // list. Folders come in the set's iteration order.
                Button(
                    onClick = { onFoldersSelected(selected.toList()) },
                    enabled = selected.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.onboarding_confirm_selection)) }
            }
        }
    }
}

/**
 * Shows one folder as a checkable row. splitFolderDisplay turns the path into a primary label and
 * an optional secondary line, and a null secondary line shows the root label instead.
 */
@Composable
internal fun FolderRow(folder: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Keyed on the folder, so the split is computed again only when the path changes.
    val (primary, secondary) = remember(folder) { splitFolderDisplay(folder) }
    // The whole row toggles with checkbox semantics and a 48dp minimum touch target.
    // DalvorioCheckbox only displays the state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Given only the checked state; clicks are handled by the row's toggleable modifier.
        DalvorioCheckbox(checked)
        Column(modifier = Modifier.weight(1f)) {
            // Both lines are limited to one line and end in an ellipsis, so long paths cannot
            // change the row height.
            Text(primary, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (secondary == null) {
                Text(
                    stringResource(R.string.scope_gate_folder_root),
                    color = dalvorioTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                Text(
                    secondary,
                    color = dalvorioTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
