/*
 * Keeps the remote feature's small state in a preferences DataStore and reads the pairing
 * credential back from SharedPreferences. The settings flow turns each stored snapshot into a
 * RemoteSettings, and any key that is absent falls back to the data class default. Each setter
 * writes its own key in a separate edit transaction. recordWatchdogRecovery writes the time and
 * the counter in the same edit, so the two values are always updated together.
 */
package com.dalvorio.app.remote

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate gives one DataStore per process for the file
 * "remote_settings", whichever Context it is read from.
 */
internal val Context.remoteSettingsDataStore by preferencesDataStore(name = "remote_settings")

data class RemoteSettings(
    val enabled: Boolean = false,
    val lastNightlyBatchLocalDate: String? = null,
    val lastAppliedWorkerRecoveryRevision: Int = 0,
    val lastWatchdogRecoveryAtSeconds: Long = 0L,
    val watchdogRecoveryCount: Int = 0,
)

class DataStoreRemoteSettingsStore(context: Context) {
    // Taken through applicationContext, so the store never holds on to a shorter-lived Context.
    private val store = context.applicationContext.remoteSettingsDataStore

    // On a fresh install every key is absent, so this emits enabled=false, a null date and zeros
    // for the revision, the time and the count.
    val settings: Flow<RemoteSettings> = store.data.map { p ->
        RemoteSettings(
            enabled = p[ENABLED] ?: false,
            lastNightlyBatchLocalDate = p[LAST_NIGHTLY_DATE],
            lastAppliedWorkerRecoveryRevision = p[LAST_RECOVERY_REVISION] ?: 0,
            lastWatchdogRecoveryAtSeconds = p[LAST_WATCHDOG_AT] ?: 0L,
            watchdogRecoveryCount = p[WATCHDOG_COUNT] ?: 0,
        )
    }

    suspend fun setLastNightlyBatchLocalDate(date: String) {
        store.edit { it[LAST_NIGHTLY_DATE] = date }
    }

    suspend fun setLastAppliedWorkerRecoveryRevision(revision: Int) {
        store.edit { it[LAST_RECOVERY_REVISION] = revision }
    }

    // The count is read and written inside the same edit, so the increment cannot be lost between
    // two concurrent calls. For example, a stored count of 2 becomes 3 and the time is replaced.
    suspend fun recordWatchdogRecovery(atEpochSeconds: Long) {
        store.edit {
            it[LAST_WATCHDOG_AT] = atEpochSeconds
            it[WATCHDOG_COUNT] = (it[WATCHDOG_COUNT] ?: 0) + 1
        }
    }

    internal companion object {
        val ENABLED = booleanPreferencesKey("enabled")
        val LAST_NIGHTLY_DATE = stringPreferencesKey("last_nightly_batch_local_date")
        val LAST_RECOVERY_REVISION = intPreferencesKey("last_applied_worker_recovery_revision")
        val LAST_WATCHDOG_AT = longPreferencesKey("last_watchdog_recovery_at_seconds")
        val WATCHDOG_COUNT = intPreferencesKey("watchdog_recovery_count")
    }
}

/** The pairing credential; absent (null) while the device is not paired. */
class AndroidRemoteCredentialStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns null when no device id is stored. If a device id is stored without a token,
     * checkNotNull throws IllegalStateException.
     */
    fun load(): RemoteCredential? {
        val deviceId = prefs.getString(KEY_DEVICE_ID, null) ?: return null
        val token = checkNotNull(prefs.getString(KEY_TOKEN, null)) { "credencial remota sem token" }
        return RemoteCredential(deviceId, token)
    }

    internal companion object {
        const val PREFS = "remote_credential"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_TOKEN = "token"
    }
}
