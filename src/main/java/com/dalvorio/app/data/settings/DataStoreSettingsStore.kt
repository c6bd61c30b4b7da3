/*
 * Keeps AppSettings in a preferences DataStore named "settings". The device id and name are plain
 * string keys, and the folder selection, categories and known drives are stored as JSON strings.
 * settings maps each stored snapshot to AppSettings. update reads, transforms and writes within
 * one edit call.
 */
package com.dalvorio.app.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dalvorio.app.core.model.FolderSelection
import com.dalvorio.app.core.model.UsbCategorySelection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The delegate gives one DataStore per process for this file name, and DataStore requires that a
 * file is not opened twice.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** [AppSettings] em DataStore; as partes aninhadas ficam em JSON. */
class DataStoreSettingsStore(context: Context) {
    private val store = context.applicationContext.settingsDataStore

    val settings: Flow<AppSettings> = store.data.map { it.toSettings() }

    // The transform runs inside edit on the current preferences, and DataStore serializes edits,
    // so two concurrent updates don't overwrite each other's changes.
    suspend fun update(transform: (AppSettings) -> AppSettings) {
        store.edit { prefs -> prefs.write(transform(prefs.toSettings())) }
    }

    // A missing key, or JSON that fails to decode, falls back to the default value, so a damaged
    // entry resets that part instead of failing the flow.
    private fun Preferences.toSettings() = AppSettings(
        deviceId = this[DEVICE_ID],
        deviceName = this[DEVICE_NAME],
        folderSelection = decode(this[FOLDERS], FolderSelection.serializer()) ?: FolderSelection(),
        usbCategorySelection = decode(this[USB_CATEGORIES], UsbCategorySelection.serializer()) ?: UsbCategorySelection(),
        knownDrives = decode(this[KNOWN_DRIVES], KNOWN_DRIVES_SERIALIZER) ?: emptyList(),
    )

    private fun MutablePreferences.write(s: AppSettings) {
        // A null value removes the key, so the next read yields null again. For example, renaming
        // to a blank name clears the custom device name.
        putOrRemove(DEVICE_ID, s.deviceId)
        putOrRemove(DEVICE_NAME, s.deviceName)
        // The nested values are always written, even when they equal their defaults.
        this[FOLDERS] = json.encodeToString(FolderSelection.serializer(), s.folderSelection)
        this[USB_CATEGORIES] = json.encodeToString(UsbCategorySelection.serializer(), s.usbCategorySelection)
        this[KNOWN_DRIVES] = json.encodeToString(KNOWN_DRIVES_SERIALIZER, s.knownDrives)
    }

    private fun MutablePreferences.putOrRemove(key: Preferences.Key<String>, value: String?) {
        if (value == null) remove(key) else this[key] = value
    }

    // Decoding errors are swallowed here and returned as null.
    private fun <T> decode(text: String?, serializer: KSerializer<T>): T? =
        text?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }

    private companion object {
        val DEVICE_ID = stringPreferencesKey("device_id")
        val DEVICE_NAME = stringPreferencesKey("device_name")
        val FOLDERS = stringPreferencesKey("folder_selection")
        val USB_CATEGORIES = stringPreferencesKey("usb_category_selection")
        val KNOWN_DRIVES = stringPreferencesKey("known_drives")
        val KNOWN_DRIVES_SERIALIZER = ListSerializer(KnownDrive.serializer())
        /**
         * ignoreUnknownKeys lets stored JSON that has extra fields still decode, and
         * encodeDefaults writes every field explicitly.
         */
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
