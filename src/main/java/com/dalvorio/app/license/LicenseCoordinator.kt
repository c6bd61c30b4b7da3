/*
 * Fetches licence status, payment info and payment history from the licence server and keeps the
 * last status on the device. Each public call switches to the IO dispatcher. It reads this
 * install's id from LicenseIdentityStore and sends it URL-encoded as device_id in a GET built by
 * get. A missing base URL, a non-200 answer, an IOException or a body that will not decode all
 * become null. Only refreshStatus writes LicenseStatusCache: a decoded answer is saved with the
 * offline flag cleared, and any failure sets the flag and returns the status saved before.
 */
package com.dalvorio.app.license

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object LicenseCoordinatorFactory {
    /**
     * The cache opens its SharedPreferences through the application context, so every coordinator
     * built here shares the same saved status.
     */
    fun create(context: Context, identityStore: LicenseIdentityStore): LicenseCoordinator =
        LicenseCoordinator(LicenseConfig.fromBuildConfig(), identityStore, LicenseStatusCache(context))
}

/** Consulta o servidor de licença; quando ele não responde (ou recusa), mantém o último status salvo, marcado offline. */
class LicenseCoordinator internal constructor(
    private val config: LicenseConfig,
    private val identityStore: LicenseIdentityStore,
    private val cache: LicenseStatusCache,
) {
    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding of the three response
     * types.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun deviceId(): String = withContext(Dispatchers.IO) { identityStore.deviceId() }

    suspend fun cachedStatus(): LicenseStatus? = withContext(Dispatchers.IO) { cache.status() }

    suspend fun isShowingCachedOffline(): Boolean = withContext(Dispatchers.IO) { cache.offline() }

    suspend fun refreshStatus(): LicenseStatus? = withContext(Dispatchers.IO) {
        val fresh = get("/v1/license/status?device_id=${enc(identityStore.deviceId())}")
            ?.let { runCatching { json.decodeFromString(LicenseStatus.serializer(), it) }.getOrNull() }
        if (fresh != null) {
            cache.save(fresh, offline = false)
            fresh
        } else {
            // The saved status comes back unchanged but flagged offline; with nothing saved yet
            // the result is null.
            cache.markOffline()
            cache.status()
        }
    }

    suspend fun paymentInfo(): PaymentInfo? = withContext(Dispatchers.IO) {
        get("/v1/payment/info?device_id=${enc(identityStore.deviceId())}")
            ?.let { runCatching { json.decodeFromString(PaymentInfo.serializer(), it) }.getOrNull() }
    }

    /**
     * A missing or unparsable list yields an empty list, so a caller sees the same result for an
     * outage and for no payments.
     */
    suspend fun payments(): List<PaymentHistoryItem> = withContext(Dispatchers.IO) {
        get("/v1/payments?device_id=${enc(identityStore.deviceId())}")
            ?.let { body -> runCatching { json.decodeFromString(ListSerializer(PaymentHistoryItem.serializer()), body) }.getOrNull() }
            .orEmpty()
    }

    /** The body of a 200 answer, or null when no server is set, or it is unreachable or refuses. */
    private fun get(pathAndQuery: String): String? = try {
        // When no base URL is set, the elvis return leaves get with null before any connection is
        // opened; every pathAndQuery here starts with a slash.
        val conn = URL((config.baseUrl ?: return null) + pathAndQuery).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        try {
            // Any status but 200, other 2xx codes included, gives null and the body is not read;
            // disconnect runs even when reading throws.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) conn.inputStream.bufferedReader().use { it.readText() } else null
        } finally {
            conn.disconnect()
        }
    } catch (e: IOException) {
        // MalformedURLException is an IOException, so a malformed URL also ends here as null.
        null
    }

    /**
     * A UUID id has only hex digits and hyphens, which pass through unchanged.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    private companion object {
        // The limit applies separately to connecting and to reading, so one call can wait about
        // twice this long before it fails.
        const val TIMEOUT_MS = 10_000
    }
}

/** Last status received from the server and whether the screen is showing it offline. */
internal class LicenseStatusCache(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("license_cache", Context.MODE_PRIVATE)

    /**
     * A stored string that no longer decodes reads as no status at all.
     */
    fun status(): LicenseStatus? = prefs.getString(KEY_STATUS, null)
        ?.let { runCatching { Json.decodeFromString(LicenseStatus.serializer(), it) }.getOrNull() }

    fun offline(): Boolean = prefs.getBoolean(KEY_OFFLINE, false)

    /**
     * commit writes synchronously, so the status and the flag are both on disk when save returns.
     */
    fun save(status: LicenseStatus, offline: Boolean) {
        prefs.edit()
            .putString(KEY_STATUS, Json.encodeToString(LicenseStatus.serializer(), status))
            .putBoolean(KEY_OFFLINE, offline)
            .commit()
    }

    fun markOffline() {
        prefs.edit().putBoolean(KEY_OFFLINE, true).commit()
    }

    private companion object {
        const val KEY_STATUS = "status"
        const val KEY_OFFLINE = "offline"
    }
}
