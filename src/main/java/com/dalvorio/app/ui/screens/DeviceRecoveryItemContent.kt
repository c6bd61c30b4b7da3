/*
 * Renders one lazy-list row as a card that shows a recovery candidate's device name and folder
 * name, with a button that passes that candidate to onAdopt. The row index picks the candidate
 * from items.
 */
package com.dalvorio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvorio.app.ui.RecoveryCandidate

// Cartão de um candidato de recuperação com botão para adotá-lo
class DeviceRecoveryItemContent(private val items: List<RecoveryCandidate>,private val onAdopt: (RecoveryCandidate) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must fall within items, or the lookup throws IndexOutOfBoundsException, so the
        // list's item count has to match items.size.
        val candidate = items[index]
        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(candidate.device.deviceName, style = MaterialTheme.typography.titleMedium)
                Text(candidate.device.folderName)

                // The click lambda captures this row's candidate, so pressing the button in row 2
                // calls onAdopt with items[2].
                Button(onClick = { onAdopt(candidate) }, content = recoveryConfirmLambda)
            }
        }
    }

}
