/*
 * Builds the Compose UI for an app lock: a summary card, a settings flow that creates, changes or
 * turns off a four-digit PIN, and a gate screen that unlocks with biometrics or the PIN. The
 * settings screen picks its card from one SettingsMode value. It calls the AppLockController
 * suspend methods enableWithNewPin, verify and disable from a coroutine scope tied to the
 * composition, and turns each result into an error or confirmation string. The gate screen reads
 * BiometricSupport availability once, starts a biometric prompt when it is available, and
 * otherwise shows PIN entry, which submits by itself at the fourth digit. Both screens share
 * PinInput, which keeps input to at most four digits.
 */
package com.dalvorio.app.ui.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.dalvorio.app.R
import com.dalvorio.app.security.AppLockController
import com.dalvorio.app.security.AppLockSettings
import com.dalvorio.app.security.BiometricAvailability
import com.dalvorio.app.security.BiometricSupport
import com.dalvorio.app.ui.components.DalvorioCard
import com.dalvorio.app.ui.components.ResponsiveTabContent
import com.dalvorio.app.ui.components.ScreenHeader
import com.dalvorio.app.ui.components.tabContentWidth
import com.dalvorio.app.ui.theme.dalvorioGreen
import com.dalvorio.app.ui.theme.dalvorioRed
import com.dalvorio.app.ui.theme.dalvorioTextSecondary
import com.dalvorio.app.ui.theme.dalvorioViolet
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope

/**
 * Shows the lock title, a status line (green when enabled, secondary colour when not) and one
 * button whose label switches between manage and enable. The same onOpen callback runs in both
 * states, so the caller decides where the button leads.
 */
@Composable
fun AppLockSummaryCard(settings: AppLockSettings, onOpen: () -> Unit) {
    DalvorioCard {
        Text(
            text = stringResource(R.string.applock_settings_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = stringResource(
                if (settings.enabled) R.string.applock_status_enabled
                else R.string.applock_status_disabled,
            ),
            style = MaterialTheme.typography.bodySmall,
            color = if (settings.enabled) dalvorioGreen else dalvorioTextSecondary,
        )
        OutlinedButton(onClick = onOpen) {
            Text(
                stringResource(
                    if (settings.enabled) R.string.applock_action_manage
                    else R.string.applock_action_enable,
                ),
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * Settings flow for the app lock. Each step is a SettingsMode, and the shown card follows it.
 * Success messages come back to the IDLE card through confirmation.
 */
@Composable
fun AppLockSettingsScreen(
    controller: AppLockController,
    onClose: () -> Unit,
    onProtectionDisabled: () -> Unit,
) {
    // Until the settings flow emits, the screen renders from a default-constructed
    // AppLockSettings, so the status and buttons follow that default's enabled flag for the first
    // frames.
    val settings = controller.settings.collectAsState(initial = AppLockSettings())
    val scope = rememberCoroutineScope()
    // These strings are resolved here during composition because stringResource is composable and
    // cannot be called inside the coroutines launched from the click handlers below.
    val mismatch = stringResource(R.string.applock_pin_mismatch)
    val invalid = stringResource(R.string.applock_pin_invalid)
    val enabledMsg = stringResource(R.string.applock_protection_enabled_confirmation)
    val secretChangedMsg = stringResource(R.string.applock_pin_changed)
    val disabledMsg = stringResource(R.string.applock_protection_disabled_confirmation)
    val currentIncorrect = stringResource(R.string.applock_current_pin_incorrect)
    val unavailableMsg = stringResource(R.string.applock_security_unavailable)
    // mode alone decides which card is shown. error is one holder shared by every card. Edits and
    // Back buttons clear it, so a message only lasts until the next input.
    var mode by remember { mutableStateOf(SettingsMode.IDLE) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the success confirmations (enabled, changed, disabled). The IDLE card shows it in
    // green.
    val confirmation = remember { mutableStateOf<String?>(null) }

    // The system back gesture closes the whole screen from any mode. Stepping back to IDLE happens
    // only through the in-card Back buttons.
    BackHandler { onClose() }

    ResponsiveTabContent {
        Column(
            modifier = Modifier.tabContentWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ScreenHeader(stringResource(R.string.tab_settings))
            when (mode) {
                SettingsMode.IDLE -> {
                    DalvorioCard {
                        Text(
                            text = stringResource(R.string.applock_settings_title),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = stringResource(
                                if (settings.value.enabled) R.string.applock_status_enabled
                                else R.string.applock_status_disabled,
                            ),
                            color = if (settings.value.enabled) dalvorioGreen else dalvorioTextSecondary,
                        )
                        confirmation.value?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall, color = dalvorioGreen)
                        }
                        // Both actions for an enabled lock lead first to the current-PIN card.
                        // Only enabling from the disabled state goes straight to creating a PIN.
                        if (settings.value.enabled) {
                            Button(
                                onClick = {
                                    mode = SettingsMode.CHANGE_PIN_CURRENT
                                    confirmation.value = null
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(stringResource(R.string.applock_action_change_pin))
                            }
                            OutlinedButton(
                                onClick = {
                                    mode = SettingsMode.DISABLE
                                    confirmation.value = null
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(stringResource(R.string.applock_action_disable))
                            }
                        } else {
                            Button(
                                onClick = {
                                    mode = SettingsMode.ENABLE_CREATE
                                    confirmation.value = null
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(stringResource(R.string.applock_action_enable))
                            }
                        }
                    }
                }
                // ENABLE_CREATE and CHANGE_PIN_NEW share this card. Its state is remembered with
                // mode as the key, so it starts empty each time the branch is entered, including
                // right after the current PIN is verified.
                SettingsMode.ENABLE_CREATE, SettingsMode.CHANGE_PIN_NEW -> {
                    val first = remember(mode) { mutableStateOf("") }
                    val second = remember(mode) { mutableStateOf("") }
                    val confirming = remember(mode) { mutableStateOf(false) }
                    DalvorioCard {
                        // current is the field being typed: first during entry, second during
                        // confirmation. Continue is enabled only when that field holds four
                        // characters.
                        val current = if (confirming.value) second.value else first.value
                        val title = if (confirming.value) R.string.applock_confirm_pin_title
                        else R.string.applock_create_pin_title
                        Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
                        if (!confirming.value) {
                            Text(
                                stringResource(R.string.applock_create_pin_body),
                                style = MaterialTheme.typography.bodySmall,
                                color = dalvorioTextSecondary,
                            )
                        }
                        error.value?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall, color = dalvorioRed)
                        }
                        PinInput(current) {
                            // Typing writes into whichever of first or second is active, and any
                            // edit removes a shown error.
                            if (confirming.value) second.value = it else first.value = it
                            error.value = null
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // In the confirm step, Back returns to the first entry and keeps first
                            // but clears second. In the first step it leaves for IDLE.
                            OutlinedButton(
                                onClick = {
                                    if (confirming.value) {
                                        confirming.value = false
                                        second.value = ""
                                    } else {
                                        mode = SettingsMode.IDLE
                                    }
                                    error.value = null
                                },
                                modifier = Modifier.weight(1f),
                            ) { Text(stringResource(R.string.applock_back)) }
                            // The first press only switches to the confirm step and does not
                            // contact the controller. The checks and the controller call run on
                            // the second press.
                            Button(
                                onClick = {
                                    if (!confirming.value) {
                                        confirming.value = true
                                        return@Button
                                    }
                                    scope.launch {
                                        // On a mismatch only the confirmation is cleared, and the
                                        // card stays in the confirm step. For example, first
                                        // "1234" and second "1243" show the mismatch message,
                                        // second becomes "" and confirming stays true.
                                        if (second.value != first.value) {
                                            error.value = mismatch
                                            second.value = ""
                                            return@launch
                                        }
                                        // After the two entries match, the PIN must be exactly
                                        // four characters in '0'..'9'. If not, both entries are
                                        // wiped and the flow restarts at the first entry.
                                        if (first.value.length != 4 || !first.value.all { it in '0'..'9' }) {
                                            error.value = invalid
                                            first.value = ""
                                            second.value = ""
                                            confirming.value = false
                                            return@launch
                                        }
                                        // The same controller call serves both first enabling and
                                        // changing the PIN. The change path only gets here after
                                        // the current PIN was accepted in CHANGE_PIN_CURRENT.
                                        when (controller.enableWithNewPin(first.value)) {
                                            AppLockController.EnableResult.Success -> {
                                                // mode is read before it is set to IDLE below.
                                                // Reading it after that assignment would always pick
                                                // enabledMsg.
                                                val msg = if (mode == SettingsMode.CHANGE_PIN_NEW) secretChangedMsg
                                                else enabledMsg
                                                first.value = ""
                                                second.value = ""
                                                mode = SettingsMode.IDLE
                                                confirmation.value = msg
                                            }
                                            // Failure shows the security-unavailable message and
                                            // restarts entry from the first field.
                                            AppLockController.EnableResult.Failure -> {
                                                error.value = unavailableMsg
                                                first.value = ""
                                                second.value = ""
                                                confirming.value = false
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = current.length == 4,
                            ) {
                                Text(stringResource(R.string.applock_continue))
                            }
                        }
                    }
                }
                // Both modes first ask for the current PIN on one card. Continue branches on mode
                // to decide whether the PIN is verified for a change or sent to disable.
                SettingsMode.CHANGE_PIN_CURRENT, SettingsMode.DISABLE -> {
                    val current = remember(mode) { mutableStateOf("") }
                    DalvorioCard {
                        Text(
                            stringResource(R.string.applock_current_pin_title),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        error.value?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall, color = dalvorioRed)
                        }
                        PinInput(current.value) {
                            current.value = it
                            error.value = null
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            OutlinedButton(
                                onClick = {
                                    mode = SettingsMode.IDLE
                                    error.value = null
                                },
                                modifier = Modifier.weight(1f),
                            ) { Text(stringResource(R.string.applock_back)) }
                            Button(
                                onClick = {
                                    scope.launch {
                                        // mode is read when the coroutine runs, which selects the
                                        // controller call for the card that launched it.
                                        when (mode) {
                                            SettingsMode.CHANGE_PIN_CURRENT -> {
                                                when (controller.verify(current.value)) {
                                                    // A correct PIN moves to CHANGE_PIN_NEW, whose card
                                                    // starts with fresh empty entries.
                                                    AppLockController.VerifyResult.Correct -> {
                                                        current.value = ""
                                                        mode = SettingsMode.CHANGE_PIN_NEW
                                                        error.value = null
                                                    }
                                                    AppLockController.VerifyResult.Incorrect -> {
                                                        error.value = currentIncorrect
                                                        current.value = ""
                                                    }
                                                    else -> {
                                                        error.value = unavailableMsg
                                                        current.value = ""
                                                    }
                                                }
                                            }
                                            SettingsMode.DISABLE -> {
                                                when (controller.disable(current.value)) {
                                                    // On success the IDLE card shows the disabled
                                                    // confirmation, and the caller is told through
                                                    // onProtectionDisabled.
                                                    AppLockController.DisableResult.Success -> {
                                                        current.value = ""
                                                        mode = SettingsMode.IDLE
                                                        confirmation.value = disabledMsg
                                                        onProtectionDisabled()
                                                    }
                                                    AppLockController.DisableResult.Incorrect -> {
                                                        error.value = currentIncorrect
                                                        current.value = ""
                                                    }
                                                    // NotConfigured counts as already off. The caller is
                                                    // notified and the screen returns to IDLE without a
                                                    // confirmation message.
                                                    AppLockController.DisableResult.NotConfigured -> {
                                                        onProtectionDisabled()
                                                        mode = SettingsMode.IDLE
                                                    }
                                                    AppLockController.DisableResult.Failure -> {
                                                        error.value = unavailableMsg
                                                        current.value = ""
                                                    }
                                                }
                                            }
                                            else -> Unit
                                        }
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = current.value.length == 4,
                            ) { Text(stringResource(R.string.applock_continue)) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Only a full-size box in the theme background colour, with no content.
 */
@Composable
fun AppLockLoadingScreen() {
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
    )
}

/**
 * Full-screen unlock gate. It only calls onUnlocked after a biometric success or a correct PIN,
 * and the back gesture cannot leave it.
 */
@Composable
fun AppLockGateScreen(
    controller: AppLockController,
    biometricSupport: BiometricSupport,
    onUnlocked: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val showPinEntry = remember { mutableStateOf(false) }
    // Availability is read once and remembered. A change on the device while the gate is shown is
    // not seen until the screen leaves composition and returns.
    val availability = remember { biometricSupport.availability() }

    // Back sends the task to the background instead of leaving the gate. If the context is not an
    // Activity, back does nothing.
    BackHandler {
        (context as? Activity)?.moveTaskToBack(true)
    }

    // The key is a remembered value that does not change, so this runs once each time the gate
    // enters composition. Without biometrics, PIN entry is shown at once.
    LaunchedEffect(availability) {
        if (availability == BiometricAvailability.AVAILABLE) {
            tryBiometric(context, biometricSupport, onUnlocked, showPinEntry)
        } else {
            showPinEntry.value = true
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.tabContentWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.dalvorio_header_logo),
                contentDescription = stringResource(R.string.home_brand),
                modifier = Modifier.width(160.dp),
                contentScale = ContentScale.Fit,
            )
            Text(
                text = stringResource(R.string.applock_unlock_title),
                style = MaterialTheme.typography.titleLarge,
            )
            // When showPinEntry is false a biometric prompt is expected. Only a button to switch
            // to PIN entry is offered.
            if (showPinEntry.value) {
                error.value?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = dalvorioRed) }
                PinInput(pin.value) {
                    pin.value = it
                    error.value = null
                    // There is no Continue button: each edit that reaches four digits launches a
                    // submit, and submitPin reads pin.value when it runs.
                    if (it.length == 4) {
                        scope.launch {
                            submitPin(controller, onUnlocked, context, pin, error)
                        }
                    }
                }
                // Retrying biometrics hides PIN entry first. The prompt's fallback callback shows
                // it again.
                if (availability == BiometricAvailability.AVAILABLE) {
                    TextButton(onClick = { showPinEntry.value = false; tryBiometric(context, biometricSupport, onUnlocked, showPinEntry) }) {
                        Text(stringResource(R.string.applock_unlock_try_biometrics))
                    }
                }
            } else {
                TextButton(onClick = { showPinEntry.value = true }) {
                    Text(stringResource(R.string.applock_unlock_show_pin))
                }
            }
        }
    }
}

/**
 * Starts the biometric prompt through BiometricSupport. It needs a FragmentActivity, and when the
 * context is not one it returns without changing showPinEntry. Success calls onUnlocked directly,
 * and the fallback shows PIN entry.
 */
private fun tryBiometric(
    context: Context,
    support: BiometricSupport,
    onUnlocked: () -> Unit,
    showPinEntry: MutableState<Boolean>,
) {
    val activity = context as? FragmentActivity ?: return
    support.authenticate(
        activity = activity,
        promptTitle = context.getString(R.string.applock_biometric_prompt_title),
        usePinLabel = context.getString(R.string.applock_unlock_use_pin),
        onSuccess = onUnlocked,
        onFallback = {
            showPinEntry.value = true
        },
    )
}

/**
 * Sends the typed PIN to the controller and turns each VerifyResult into an unlock or a message on
 * the gate. Most failures also clear the boxes so the next four digits start fresh.
 */
private suspend fun submitPin(
    controller: AppLockController,
    onUnlocked: () -> Unit,
    context: Context,
    pin: MutableState<String>,
    error: MutableState<String?>,
) {
    when (val result = controller.verify(pin.value)) {
        // pin is left as typed on success, since the caller leaves the gate.
        AppLockController.VerifyResult.Correct -> onUnlocked()
        AppLockController.VerifyResult.Incorrect -> {
            error.value = context.getString(R.string.applock_current_pin_incorrect)
            pin.value = ""
        }
        is AppLockController.VerifyResult.Blocked -> {
            // remainingMs becomes whole seconds by integer division, so 29_500 ms shows as 29.
            error.value = context.getString(
                R.string.applock_attempt_blocked,
                (result.remainingMs / 1_000).toInt(),
            )
            pin.value = ""
        }
        AppLockController.VerifyResult.NotConfigured -> {
            // Unlike the other failure branches, this one leaves pin unchanged.
            error.value = context.getString(R.string.applock_not_configured)
        }
        AppLockController.VerifyResult.SecurityUnavailable -> {
            error.value = context.getString(R.string.applock_security_unavailable)
            pin.value = ""
        }
    }
}

/**
 * Shared 4-box numeric PIN entry. The value is the source of truth for how many boxes are
 * filled.
 */
@Composable
private fun PinInput(pin: String, modifier: Modifier = Modifier, onValueChange: (String) -> Unit) {
    // The text field's own text and cursor are transparent, so only the four boxes drawn in the
    // decoration box are visible.
    val focusRequester = remember { FocusRequester() }
    // Non-digits are dropped from each edit. If the result is longer than four, the whole edit is
    // ignored rather than cut. For example, "123" followed by a pasted "45" gives "12345", so the
    // value stays "123".
    BasicTextField(
        value = pin,
        onValueChange = { raw ->
            val digits = raw.filter { it in '0'..'9' }
            if (digits.length <= 4) {
                onValueChange(digits)
            }
        },
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.Transparent),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        cursorBrush = SolidColor(Color.Transparent),
        modifier = modifier.focusRequester(focusRequester),
        decorationBox = {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Box i is drawn filled with a dot when i < pin.length. For pin "12", boxes 0 and
                // 1 are filled and boxes 2 and 3 stay empty.
                repeat(4) { index ->
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .border(1.dp, dalvorioViolet.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                            .background(
                                dalvorioViolet.copy(alpha = if (index < pin.length) 0.18f else 0.05f),
                                RoundedCornerShape(8.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (index < pin.length) {
                            Text("•", style = MaterialTheme.typography.headlineSmall)
                        }
                    }
                }
            }
        },
    )
    // Focus is requested once when the input enters composition, so typing reaches the hidden
    // field at once.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

/**
 * Button content lambdas with a RowScope receiver, matching the content slot of Button and
 * TextButton. Each one only shows one string resource.
 */
internal val changePinLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_action_change_pin))
}

internal val disableLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_action_disable))
}

internal val enableLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_action_enable))
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_action_cancel))
}

internal val confirmLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_action_confirm))
}

/**
 * Shows the same string resource as cancelLabel.
 */
internal val cancelSecondLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_action_cancel))
}

/**
 * Shows the same string resource as confirmLabel.
 */
internal val confirmSecondLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_action_confirm))
}

/**
 * Label for the gate's choice of biometric unlock.
 */
internal val useBiometricLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_unlock_use_biometric))
}

/**
 * Shows the same string that tryBiometric passes to the prompt as usePinLabel.
 */
internal val usePinLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_unlock_use_pin))
}
