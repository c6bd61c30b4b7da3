/*
 * Shows the license and subscription settings: a compact summary card that opens the full screen,
 * and the screen itself, which loads license status, device id, payment details and payment
 * history from a coordinator once on entry. The coroutine fills remembered state in a fixed order,
 * and the cards read that state on each recomposition. The `loading` flag stays true until every
 * load step has finished, and the payment cards use it to choose between a placeholder and an
 * empty or unavailable message. Private helpers turn tones and status keys into colors and
 * strings, and format money and dates in pt-BR.
 */
package com.dalvorio.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.dalvorio.app.AppGraph
import com.dalvorio.app.R
import com.dalvorio.app.license.LicenseConfig
import com.dalvorio.app.license.LicenseCoordinatorFactory
import com.dalvorio.app.license.LicenseDisplayInfo
import com.dalvorio.app.license.LicenseDisplayTone
import com.dalvorio.app.license.LicenseStatus
import com.dalvorio.app.license.LicenseStatusLabel
import com.dalvorio.app.license.PaymentHistoryItem
import com.dalvorio.app.license.PaymentInfo
import com.dalvorio.app.license.toDisplay
import com.dalvorio.app.ui.components.DalvorioCard
import com.dalvorio.app.ui.components.ResponsiveTabContent
import com.dalvorio.app.ui.components.ScreenHeader
import com.dalvorio.app.ui.components.tabContentWidth
import com.dalvorio.app.ui.theme.dalvorioAmber
import com.dalvorio.app.ui.theme.dalvorioGreen
import com.dalvorio.app.ui.theme.dalvorioRed
import com.dalvorio.app.ui.theme.dalvorioTextSecondary
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A fixed pt-BR locale used for every money and date format in this file, whatever the device
 * locale is.
 */
private val ptBr: Locale = Locale.forLanguageTag("pt-BR")

/**
 * Shows only the title and the colored status line, and hands navigation to the caller through
 * onOpen.
 */
@Composable
fun LicenseSummaryCard(display: LicenseDisplayInfo, onOpen: () -> Unit) {
    DalvorioCard {
        Text(stringResource(R.string.license_settings_title), style = MaterialTheme.typography.titleMedium)
        Text(licenseStatusText(display), color = display.tone.toColor(), style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = onOpen) { Text(stringResource(R.string.open_license_settings)) }
    }
}

/**
 * Every piece of state is remembered, so it survives recomposition but is rebuilt each time the
 * screen enters composition. `status` stays null until the first load step, and the null is still
 * passed to toDisplay.
 */
@Composable
fun LicenseSettingsScreen(graph: AppGraph, onClose: () -> Unit) {
    val context = LocalContext.current
    // Created once per entry, from the graph's identity store, so recompositions reuse the same
    // coordinator.
    val coordinator = remember { LicenseCoordinatorFactory.create(context, graph.licenseIdentityStore) }
    // A null URL means the pay button is never shown.
    val paymentUrl = remember { LicenseConfig.fromBuildConfig().paymentFormUrl }
    var status by remember { mutableStateOf<LicenseStatus?>(null) }
    var offline by remember { mutableStateOf(false) }
    var deviceId by remember { mutableStateOf<String?>(null) }
    var payments by remember { mutableStateOf<List<PaymentHistoryItem>>(emptyList()) }
    var paymentInfo by remember { mutableStateOf<PaymentInfo?>(null) }
    var loading by remember { mutableStateOf(true) }

    // Show the cached status first, then replace it with the refreshed one.
    LaunchedEffect(Unit) {
        // `LaunchedEffect(Unit)` runs once per entry and its steps run one after another, so the
        // device id can appear before any status does.
        deviceId = coordinator.deviceId()
        status = coordinator.cachedStatus()
        status = coordinator.refreshStatus()
        // Read after refreshStatus, so the flag reflects whether the refresh ended up showing
        // cached data offline.
        offline = coordinator.isShowingCachedOffline()
        paymentInfo = coordinator.paymentInfo()
        payments = coordinator.payments()
        // Set only after payments load. Until then, a null paymentInfo or an empty history shows
        // the loading text, not the unavailable or empty text.
        loading = false
    }

    // Sends system back to onClose in place of the default back handling.
    BackHandler { onClose() }

    ResponsiveTabContent {
        Column(
            modifier = Modifier.tabContentWidth().padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ScreenHeader(stringResource(R.string.tab_settings))
            // Recomputed on each recomposition with the current time in epoch seconds
            // (milliseconds / 1000), so any time-based values follow the clock at that moment.
            val display = status.toDisplay(System.currentTimeMillis() / 1000, offline)
            DalvorioCard {
                Text(stringResource(R.string.license_settings_title), style = MaterialTheme.typography.titleMedium)
                Text(licenseStatusText(display), color = display.tone.toColor())
                // The expiry line appears only when the display info carries an expiry time.
                display.expiresAtEpochSeconds?.let { ends ->
                    Text(stringResource(R.string.license_valid_until, longDate(ends)), color = dalvorioTextSecondary, style = MaterialTheme.typography.bodySmall)
                }
                // A server message is shown only when it is non-blank. A null status skips it.
                status?.message?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = dalvorioTextSecondary, style = MaterialTheme.typography.bodySmall)
                }
                if (display.isOffline) {
                    Text(stringResource(R.string.license_offline_notice), color = dalvorioTextSecondary, style = MaterialTheme.typography.bodySmall)
                }
                deviceId?.let {
                    Text(stringResource(R.string.license_device_id, it), color = dalvorioTextSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }

            PaymentInfoCard(paymentInfo, loading)

            // A local copy of the delegated var, so the null check below smart-casts and the click
            // lambda gets a non-null id.
            val currentDeviceId = deviceId
            // The button needs both a configured URL and a loaded device id, so it stays hidden
            // until the device id has loaded.
            if (paymentUrl != null && currentDeviceId != null) {
                Button(
                    onClick = {
                        runCatching {
                            // Any exception is swallowed by runCatching, so a failed URL build or
                            // an intent that no app can handle turns the tap into a no-op.
                            val url = LicenseConfig.paymentFormUrlWithDeviceId(paymentUrl, currentDeviceId)
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.license_pay_button)) }
            }

            PaymentHistoryCard(payments, loading)
        }
    }
}

@Composable
private fun PaymentInfoCard(info: PaymentInfo?, loading: Boolean) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    DalvorioCard {
        Text(stringResource(R.string.license_payment_title), style = MaterialTheme.typography.titleMedium)
        when {
            // The order of checks matters. A null value while loading shows the loading text, and
            // a null value after loading shows the unavailable text. Details appear as soon as
            // info is set, even while loading is still true.
            info == null && loading -> Text(
                stringResource(R.string.license_payment_loading),
                color = dalvorioTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            info == null -> Text(
                stringResource(R.string.license_payment_unavailable),
                color = dalvorioTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            else -> {
                // The amount is formatted by toMoneyBrl and sits next to the subscription days per
                // month.
                Text(
                    stringResource(R.string.license_payment_amount, info.monthlyAmount.toMoneyBrl(), info.subscriptionDaysPerMonth),
                    color = dalvorioGreen,
                )
                // Blank optional fields are left out, here and for the key and instructions below.
                if (info.pixReceiver.isNotBlank()) {
                    Text(
                        stringResource(R.string.license_payment_receiver, info.pixReceiver),
                        color = dalvorioTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (info.pixKey.isNotBlank()) {
                    Text(stringResource(R.string.license_payment_pix_key, info.pixKey))
                    OutlinedButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(info.pixKey))
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                Toast.makeText(context, R.string.license_payment_pix_copied, Toast.LENGTH_SHORT).show()
                            }
                        },
                    ) { Text(stringResource(R.string.license_payment_pix_copy)) }
                }
                if (info.pixInstructions.isNotBlank()) {
                    Text(
                        info.pixInstructions,
                        color = dalvorioTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun PaymentHistoryCard(list: List<PaymentHistoryItem>, loading: Boolean) {
    DalvorioCard {
        Text(stringResource(R.string.license_payments_title), style = MaterialTheme.typography.titleMedium)
        when {
            // Same rule as the payment info card: an empty list shows the loading text until
            // loading ends, then the empty text. A non-empty list renders at once.
            list.isEmpty() && loading -> Text(
                stringResource(R.string.license_payment_loading),
                color = dalvorioTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            list.isEmpty() -> Text(
                stringResource(R.string.license_payments_empty),
                color = dalvorioTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            else -> list.forEachIndexed { index, item ->
                if (index > 0) HorizontalDivider()
                PaymentHistoryRow(item)
            }
        }
    }
}

@Composable
private fun PaymentHistoryRow(item: PaymentHistoryItem) {
    // Only the three known status strings get localized labels. Any other value is shown as
    // received.
    val statusLabel = when (item.status) {
        "confirmed" -> stringResource(R.string.license_payment_status_confirmed)
        "pending" -> stringResource(R.string.license_payment_status_pending)
        "rejected" -> stringResource(R.string.license_payment_status_rejected)
        else -> item.status
    }
    // Uses the same status mapping as the label, and unknown statuses fall back to the secondary
    // text color.
    val statusColor = when (item.status) {
        "confirmed" -> dalvorioGreen
        "pending" -> dalvorioAmber
        "rejected" -> dalvorioRed
        else -> dalvorioTextSecondary
    }
    // A null amount shows a localized unknown-amount placeholder in place of a price.
    val amount = item.amountBrl?.toMoneyBrl() ?: stringResource(R.string.license_payment_amount_unknown)
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(amount)
            // createdAt is reformatted by shortDate, or shown raw if it cannot be parsed.
            Text(shortDate(item.createdAt), color = dalvorioTextSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Text(statusLabel, color = statusColor, style = MaterialTheme.typography.bodySmall)
        item.reason?.let {
            Text(it, color = dalvorioTextSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Maps each display tone to a theme color and is shared by the summary card and the full screen.
 */
private fun LicenseDisplayTone.toColor(): Color = when (this) {
    LicenseDisplayTone.SUCCESS -> dalvorioGreen
    LicenseDisplayTone.WARNING -> dalvorioAmber
    LicenseDisplayTone.ERROR -> dalvorioRed
    LicenseDisplayTone.NEUTRAL -> dalvorioTextSecondary
}

/**
 * Uses the pt-BR decimal comma with no grouping, so 49.9 becomes "R$ 49,90" and 1234.5 becomes "R$
 * 1234,50".
 */
private fun Double.toMoneyBrl(): String = "R$ " + String.format(ptBr, "%.2f", this)

/**
 * Multiplies seconds by 1000 to get the milliseconds Date expects, then prints the long pt-BR date
 * style with the month spelled out.
 */
private fun longDate(epochSeconds: Long): String =
    DateFormat.getDateInstance(DateFormat.LONG, ptBr)
        .format(Date(epochSeconds * 1000))

/**
 * Parses in the device's default time zone. If parsing throws, the result is null and the raw
 * string is returned unchanged.
 */
private fun shortDate(raw: String): String {
    val date = runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", ptBr).parse(raw)
    }.getOrNull() ?: return raw
    return DateFormat.getDateInstance(DateFormat.SHORT, ptBr).format(date)
}

@Composable
private fun licenseStatusText(info: LicenseDisplayInfo): String {
    val base = when (info.statusKey) {
        LicenseStatusLabel.NO_SUBSCRIPTION -> stringResource(R.string.license_status_no_subscription)
        LicenseStatusLabel.TRIALING -> stringResource(R.string.license_status_trialing)
        LicenseStatusLabel.ACTIVE -> stringResource(R.string.license_status_active)
        LicenseStatusLabel.EXPIRED -> stringResource(R.string.license_status_expired)
        LicenseStatusLabel.BLOCKED -> stringResource(R.string.license_status_blocked)
        LicenseStatusLabel.UNAVAILABLE -> stringResource(R.string.license_status_error)
    }
    val days = info.daysRemaining
    return if (days != null && days > 0) {
        val dayText = if (days == 1) {
            stringResource(R.string.license_days_remaining_one)
        } else {
            stringResource(R.string.license_days_remaining_other, days)
        }
        "$base — $dayText"
    } else {
        base
    }
}
