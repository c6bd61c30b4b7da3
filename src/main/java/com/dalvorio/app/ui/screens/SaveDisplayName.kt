package com.dalvorio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.dalvorio.app.AppGraph

/** Persists (or clears, when blank) the custom display name and closes the editor. */
internal suspend fun saveDisplayName(graph: AppGraph, newName: String, editingName: MutableState<Boolean>) {
    graph.settingsStore.update { it.copy(deviceName = newName.ifBlank { null }) }
    // Runs only after the update returns, so a failed save leaves the editor open.
    editingName.value = false
}
