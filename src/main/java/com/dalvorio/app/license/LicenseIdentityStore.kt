/*
 * Keeps one random UUID per installation in private SharedPreferences, creating and committing it
 * on first read.
 */
package com.dalvorio.app.license

import android.content.Context
import java.util.UUID

/** Id de licença estável desta instalação, criado na primeira leitura. */
class LicenseIdentityStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("license_identity", Context.MODE_PRIVATE)

    /**
     * Synchronized, so two concurrent first reads cannot each create and return different ids.
     */
    @Synchronized
    fun deviceId(): String =
        prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).commit() }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
    }
}
