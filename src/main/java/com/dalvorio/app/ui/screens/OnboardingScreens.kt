/*
 * Compose screens for the setup and recovery steps. Each one nests a Scaffold, a
 * ResponsiveTabContent padded by the Scaffold's inner padding, and a Column narrowed by
 * tabContentWidth, and each repeats the same 20 dp padding and 12 dp spacing. Apart from scroll
 * state, the screens keep no state of their own. User choices go back to the caller through
 * callbacks, except for AllFilesAccessScreen, which opens the system settings page itself using
 * the Context it is given.
 */
package com.dalvorio.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvorio.app.R
import com.dalvorio.app.ui.RecoveryCandidate
import com.dalvorio.app.ui.components.ResponsiveTabContent
import com.dalvorio.app.ui.components.tabContentWidth

@Composable
fun AllFilesAccessScreen(context: Context) {
    Scaffold { innerPadding ->
        ResponsiveTabContent(modifier = Modifier.padding(innerPadding)) {
            // Padding is applied after verticalScroll, so the 20 dp inset lies inside the
            // scrolling area and scrolls along with the text. Long localized text can still be
            // reached on short screens.
            Column(
                modifier = Modifier
                    .tabContentWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.home_title), style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.setup_all_files_access_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.setup_all_files_access_body))
                // Keying remember on context keeps the same click lambda across recompositions
                // while the Context stays the same, so the Button sees a stable onClick. A
                // different Context builds a new lambda that captures it.
                val openAllFilesAccess = remember(context) {
                    {
                        // The "package:" URI built from packageName points the all-files-access
                        // settings action at this app's own entry rather than at the list of all
                        // apps. The screen does not observe whether access was granted.
                        context.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:${context.packageName}"),
                            ),
                        )
                    }
                }
                Button(
                    onClick = openAllFilesAccess,
                ) {
                    Text(stringResource(R.string.setup_all_files_access_action))
                }
            }
        }
    }
}

@Composable
fun MediaAccessScreen(onRequest: () -> Unit, onOpenSettings: () -> Unit) {
    Scaffold { innerPadding ->
        ResponsiveTabContent(modifier = Modifier.padding(innerPadding)) {
            Column(
                modifier = Modifier
                    .tabContentWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.home_title), style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.media_access_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.media_access_body))
                // The screen does not launch the request. onRequest hands that work to the caller,
                // and the result is not shown here.
                Button(onClick = onRequest) {
                    Text(stringResource(R.string.media_access_action))
                }
                // The denied explanation and the settings button are always rendered, next to the
                // request button, whether or not a request has been denied.
                Text(stringResource(R.string.media_access_denied_body))
                OutlinedButton(onClick = onOpenSettings) {
                    Text(stringResource(R.string.media_access_settings_action))
                }
            }
        }
    }
}

@Composable
fun BatteryOptimizationScreen(onGrant: () -> Unit, onSkip: () -> Unit) {
    Scaffold { innerPadding ->
        ResponsiveTabContent(modifier = Modifier.padding(innerPadding)) {
            Column(
                modifier = Modifier
                    .tabContentWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.home_title), style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.setup_battery_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.setup_battery_body))
                // Both choices only call back to the caller. This screen neither checks the
                // battery-optimization state nor stores the user's decision.
                Button(onClick = onGrant) {
                    Text(stringResource(R.string.setup_battery_action))
                }
                OutlinedButton(onClick = onSkip) {
                    Text(stringResource(R.string.setup_battery_skip_action))
                }
            }
        }
    }
}

@Composable
fun DeviceRecoveryScreen(
    candidates: List<RecoveryCandidate>,
    onAdopt: (RecoveryCandidate) -> Unit,
    onNewDevice: () -> Unit,
    failed: Boolean = false,
) {
    Scaffold { innerPadding ->
        ResponsiveTabContent(modifier = Modifier.padding(innerPadding)) {
            // There is no verticalScroll here, because a LazyColumn inside a vertically scrolling
            // Column would be measured with unbounded height. Instead, fillMaxSize together with
            // the list's weight(1f) gives the list the leftover height, which keeps the new-device
            // button at the bottom.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .tabContentWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.recovery_title), style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.recovery_body))
                // failed defaults to false, so the failure line appears only when the caller
                // passes true. The candidate list stays visible for another attempt.
                if (failed) {
                    Text(stringResource(R.string.recovery_failed))
                }
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // Each candidate becomes a full-width button labeled with
                    // candidate.toString(), so the text the user sees depends entirely on
                    // RecoveryCandidate's toString. With an empty list, the only remaining choice
                    // is the new-device button.
                    items(candidates) { candidate ->
                        Button(onClick = { onAdopt(candidate) }, modifier = Modifier.fillMaxWidth()) {
                            Text(candidate.toString())
                        }
                    }
                }
                OutlinedButton(onClick = onNewDevice, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.recovery_new_device))
                }
            }
        }
    }
}
