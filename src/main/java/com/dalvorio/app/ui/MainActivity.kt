/*
 * Hosts the whole Compose UI in one activity. MainContent goes through a fixed sequence of screens
 * and returns early at each one: splash, app-lock loading and gate, all-files access, media
 * permission, the skippable battery prompt, then the first scope choice. Only when all of them
 * pass does AppContent run; it watches the engine's drives and run state and shows device
 * recovery, an editing overlay or the tab shell, in that priority. A counter bumped on every
 * resume and permission result makes the gates re-read system grants and reloads drives and
 * history.
 */
package com.dalvorio.app.ui

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.dalvorio.app.AppGraph
import com.dalvorio.app.DalvoRioApp
import com.dalvorio.app.core.model.RunState
import com.dalvorio.app.data.drive.DriveMarkerResult
import com.dalvorio.app.data.history.UsbHistoryV1
import com.dalvorio.app.ui.nav.DalvorioTab
import com.dalvorio.app.ui.screens.ActivityTabScreen
import com.dalvorio.app.ui.screens.AllFilesAccessScreen
import com.dalvorio.app.ui.screens.AppLockGateScreen
import com.dalvorio.app.ui.screens.AppLockLoadingScreen
import com.dalvorio.app.ui.screens.AppLockSettingsScreen
import com.dalvorio.app.ui.screens.BatteryOptimizationScreen
import com.dalvorio.app.ui.screens.DeviceRecoveryScreen
import com.dalvorio.app.ui.screens.HomeTabScreen
import com.dalvorio.app.ui.screens.LicenseSettingsScreen
import com.dalvorio.app.ui.screens.MediaAccessScreen
import com.dalvorio.app.ui.screens.RestoreTabScreen
import com.dalvorio.app.ui.screens.ScopeEditScreen
import com.dalvorio.app.ui.screens.ScopeGateScreen
import com.dalvorio.app.ui.screens.SettingsTabScreen
import com.dalvorio.app.ui.screens.UsbCategoryEditScreen
import com.dalvorio.app.ui.theme.DalvorioTheme
import com.dalvorio.app.util.PermissionChecks
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Launcher activity: splash, the start gates, then the four-tab shell. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val graph = (application as DalvoRioApp).appGraph
        setContent {
            DalvorioTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { MainContent(graph) }
            }
        }
    }
}

/**
 * Full-screen editors that replace the tab shell while set; because it is an enum, it can be held
 * in rememberSaveable and survives rotation.
 */
private enum class Overlay { SCOPE, CATEGORIES, LICENSE, APP_LOCK }

/**
 * How long the splash stays up; splashDone is saveable, so a rotation after the splash ends does
 * not show it again.
 */
private const val SPLASH_MS = 900L
private const val START_PREFS = "dalvorio_start"
/**
 * Set once the user skips the battery prompt; nothing here clears it, so the prompt stays hidden
 * on later starts.
 */
private const val KEY_BATTERY_SKIPPED = "battery_prompt_skipped"

/**
 * From Android 13, storage reading is split by media type, so the images permission stands for
 * media access; older versions use the single storage read permission.
 */
private fun mediaPermission(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

/**
 * Opens the settings screen for this app's package URI by default; callers pass null for screens
 * that take no data. runCatching drops the failure when no activity handles the action, so the
 * button does nothing.
 */
private fun Context.open(action: String, data: Uri? = Uri.parse("package:$packageName"), extra: Pair<String, String>? = null) {
    val intent = Intent(action, data).apply { extra?.let { putExtra(it.first, it.second) } }
    runCatching { startActivity(intent) }
}

@Composable
private fun MainContent(graph: AppGraph) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var splashDone by rememberSaveable { mutableStateOf(false) }
    // Held in the graph rather than in composition, so an unlock lasts for the life of the
    // process, across activity recreation.
    var unlocked by graph.unlocked
    // Bumped on every resume and permission result, so the gates re-read what the system granted.
    var checks by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { checks++ }
    val prefs = remember { context.getSharedPreferences(START_PREFS, Context.MODE_PRIVATE) }
    // Read once; the skip handler writes both the preference and this state, so the prompt
    // disappears immediately.
    var batterySkipped by remember { mutableStateOf(prefs.getBoolean(KEY_BATTERY_SKIPPED, false)) }
    // Both flows start as null so the code below can show a loading screen until each store has
    // emitted, instead of gating on defaults.
    val lock by graph.appLockController.settings.collectAsState(initial = null)
    val settings by graph.settingsStore.settings.collectAsState(initial = null)
    // The granted flag is ignored: bumping checks makes the media gate ask the system again, which
    // also covers a denial.
    val mediaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { checks++ }

    if (!splashDone) {
        LaunchedEffect(Unit) { delay(SPLASH_MS); splashDone = true }
        BoxWithConstraints(Modifier.fillMaxSize(), content = splashContentLambda)
        return
    }
    // Until the lock settings arrive nothing below composes, so the gate cannot flash open before
    // the stored enabled flag is known.
    val lockState = lock ?: run { AppLockLoadingScreen(); return }
    // Off at start means open for this process: turning the lock on in Settings gates the next start.
    LaunchedEffect(lockState.enabled) { if (!lockState.enabled) unlocked = true }
    if (lockState.enabled && !unlocked) {
        AppLockGateScreen(graph.appLockController, graph.biometricSupport, onUnlocked = { unlocked = true })
        return
    }
    // Each value is cached until checks changes, so a grant made in the system settings app is
    // picked up when the activity resumes.
    val allFiles = remember(checks) { Environment.isExternalStorageManager() }
    val media = remember(checks) {
        ContextCompat.checkSelfPermission(context, mediaPermission()) == PackageManager.PERMISSION_GRANTED
    }
    val battery = remember(checks) { PermissionChecks.isIgnoringBatteryOptimizations(context) }
    val current = settings ?: run { AppLockLoadingScreen(); return }
    when {
        !allFiles -> AllFilesAccessScreen(context)
        !media -> MediaAccessScreen(
            onRequest = { mediaLauncher.launch(mediaPermission()) },
            onOpenSettings = { context.open(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) },
        )
        !battery && !batterySkipped -> BatteryOptimizationScreen(
            onGrant = { context.open(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) },
            onSkip = {
                prefs.edit().putBoolean(KEY_BATTERY_SKIPPED, true).apply()
                batterySkipped = true
            },
        )
        // One update stores the folders and categories together; once the stored category
        // selection reports chosen, the next settings emission falls through to the app.
        !current.usbCategorySelection.chosen -> ScopeGateScreen(onConfirm = { folders, categories ->
            scope.launch {
                graph.settingsStore.update { it.copy(folderSelection = folders, usbCategorySelection = categories) }
            }
        })
        else -> AppContent(graph, current, allFiles, battery, checks)
    }
}

@Composable
private fun AppContent(
    graph: AppGraph,
    settings: com.dalvorio.app.data.settings.AppSettings,
    storageGranted: Boolean,
    batteryGranted: Boolean,
    checks: Int,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val engine = graph.engine
    val volumes by engine.volumes.collectAsState()
    val run by engine.runState.collectAsState()
    var tab by rememberSaveable { mutableStateOf(DalvorioTab.HOME) }
    var overlay by rememberSaveable { mutableStateOf<Overlay?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    // Null until the first reload. A failed history read is kept as a failed Result, which the
    // Activity tab receives as is and the Home tab treats as no history.
    var history by remember { mutableStateOf<Result<UsbHistoryV1>?>(null) }
    var candidates by remember { mutableStateOf(emptyList<RecoveryCandidate>()) }
    var recoveryFailed by rememberSaveable { mutableStateOf(false) }
    // Per-drive flags keyed by volume UUID and saveable, so progress and failure marks survive
    // rotation; each holds at most one drive.
    var markingUuid by rememberSaveable { mutableStateOf<String?>(null) }
    var failedUuid by rememberSaveable { mutableStateOf<String?>(null) }
    var cancelRequested by rememberSaveable { mutableStateOf(false) }
    var restoreRequested by rememberSaveable { mutableStateOf<String?>(null) }
    var restoreNotStarted by rememberSaveable { mutableStateOf<String?>(null) }
    // Only the first drive whose marker was found drives recovery and per-drive history; any
    // further marked drives are ignored for both.
    val marked = volumes.firstOrNull { it.markerResult is DriveMarkerResult.Found }

    // Drives are refreshed before history is read; assigning history also re-triggers the recovery
    // check below.
    suspend fun reload() {
        engine.refresh()
        history = engine.history()
    }
    LaunchedEffect(checks) { reload() }
    // A run that ends refreshes drives and history, and clears the per-run requests.
    LaunchedEffect(run) {
        if (isTerminalRunState(run)) {
            cancelRequested = false
            restoreRequested = null
            reload()
        }
    }
    // Keyed on the device id too: a check begun before an adoption cannot bring the list back.
    LaunchedEffect(marked, history, settings.deviceId) { candidates = marked?.let { engine.recoveryCandidates(it) }.orEmpty() }

    // Recovery outranks overlays and tabs: it stays until adoption or the new-device path empties
    // the list, or until the marked drive goes away.
    if (candidates.isNotEmpty()) {
        DeviceRecoveryScreen(
            candidates = candidates,
            onAdopt = { c -> scope.launch { if (engine.adopt(c)) candidates = emptyList() else recoveryFailed = true } },
            onNewDevice = {
                scope.launch {
                    // newDevice reports failure by throwing, unlike adopt's Boolean result, so it
                    // is wrapped; either kind of failure keeps the list so the user can try again.
                    runCatching { engine.newDevice() }
                        .onSuccess { candidates = emptyList() }
                        .onFailure { recoveryFailed = true }
                }
            },
            failed = recoveryFailed,
        )
        return
    }
    // Each overlay returns from the composable, so the shell is not composed while an editor is
    // open; saves close the overlay only after the settings write finishes.
    when (overlay) {
        Overlay.SCOPE -> return ScopeEditScreen(
            current = settings.folderSelection,
            onSave = { f -> scope.launch { graph.settingsStore.update { it.copy(folderSelection = f) }; overlay = null } },
            onCancel = { overlay = null },
        )
        Overlay.CATEGORIES -> return UsbCategoryEditScreen(
            current = settings.usbCategorySelection,
            onSave = { c -> scope.launch { graph.settingsStore.update { it.copy(usbCategorySelection = c) }; overlay = null } },
            onCancel = { overlay = null },
        )
        Overlay.LICENSE -> return LicenseSettingsScreen(graph, onClose = { overlay = null })
        Overlay.APP_LOCK -> return AppLockSettingsScreen(
            graph.appLockController,
            onClose = { overlay = null },
            // The gate reads the lock's own settings: nothing else to undo here.
            onProtectionDisabled = {},
        )
        null -> Unit
    }
    // When the history read failed or no drive entry has this id, driveHistory is null, and Home
    // gets an empty byte map and no last backup time.
    val driveId = (marked?.markerResult as? DriveMarkerResult.Found)?.marker?.driveId
    val driveHistory = history?.getOrNull()?.drives?.firstOrNull { it.driveId == driveId }
    // Shared by Home and Activity: the flag is raised before the engine call so both tabs show the
    // cancelling state at once, and it drops when the run reaches a terminal state.
    val onCancel = { cancelRequested = true; engine.cancel() }
    AppShell(
        selectedTab = tab,
        onTabSelected = { tab = it },
        isRefreshing = refreshing,
        onRefresh = { refreshing = true; scope.launch { reload(); refreshing = false } },
    ) { selected ->
        when (selected) {
            DalvorioTab.HOME -> HomeTabScreen(
                volumes = volumes,
                jobState = run,
                markingUuid = markingUuid,
                failedUuid = failedUuid,
                cancelRequested = cancelRequested,
                protectedBytes = driveHistory?.protectedBytesByCategory.orEmpty(),
                lastBackupAt = driveHistory?.lastBackupAt,
                onBackupNow = { v -> cancelRequested = false; engine.backupNow(v) },
                onMarkDrive = { v ->
                    markingUuid = v.ref.volumeUuid
                    failedUuid = null
                    scope.launch {
                        // markingUuid was set before launch so the drive shows progress
                        // immediately; a false result records the failure for this drive only.
                        if (!engine.markDrive(v)) failedUuid = v.ref.volumeUuid
                        markingUuid = null
                    }
                },
                onCancelBackup = onCancel,
            )
            DalvorioTab.ACTIVITY -> ActivityTabScreen(run, history, volumes, cancelRequested, onCancel)
            DalvorioTab.RESTORE -> RestoreTabScreen(
                volumes = volumes,
                // The tab reads Idle as "free to restore": a run that has ended no longer holds it.
                jobState = if (isTerminalRunState(run)) RunState.Idle else run,
                restoreRequestedUuid = restoreRequested,
                restoreNotStartedUuid = restoreNotStarted,
                onRestore = { v ->
                    restoreRequested = v.ref.volumeUuid
                    restoreNotStarted = null
                    scope.launch {
                        // restoreRequested was set before launch. If the engine does not start the
                        // restore, the UUID moves to restoreNotStarted; otherwise it stays until
                        // the run ends and the terminal-state effect clears it.
                        if (!engine.restore(v)) {
                            restoreRequested = null
                            restoreNotStarted = v.ref.volumeUuid
                        }
                    }
                },
            )
            // Storage and battery come from the checks-keyed values, while notification permission
            // and device-owner status are read afresh on each recomposition; a missing policy
            // service counts as not owner.
            DalvorioTab.SETTINGS -> SettingsTabScreen(
                graph = graph,
                settings = settings,
                context = context,
                scope = scope,
                jobState = run,
                storageGranted = storageGranted,
                batteryGranted = batteryGranted,
                notificationsGranted = PermissionChecks.hasNotificationPermission(context),
                isDeviceOwner = context.getSystemService(DevicePolicyManager::class.java)
                    ?.isDeviceOwnerApp(context.packageName) == true,
                onEditScope = { overlay = Overlay.SCOPE },
                onOpenUsbCategories = { overlay = Overlay.CATEGORIES },
                onApplyUsbCategoryProfile = { c ->
                    scope.launch { graph.settingsStore.update { it.copy(usbCategorySelection = c) } }
                },
                onOpenStorageSettings = { context.open(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION) },
                onOpenBatterySettings = { context.open(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, null) },
                onOpenNotificationSettings = {
                    context.open(
                        Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                        null,
                        Settings.EXTRA_APP_PACKAGE to context.packageName,
                    )
                },
                onOpenAppLock = { overlay = Overlay.APP_LOCK },
                onOpenUsbLockScreenAssistSettings = { context.open(Settings.ACTION_SECURITY_SETTINGS, null) },
                onOpenLicense = { overlay = Overlay.LICENSE },
            )
        }
    }
}
