/*
 * Guards the app with a PIN, stored only as a PBKDF2-HMAC-SHA256 hash with a random salt in its
 * own preferences DataStore file, and limits wrong attempts with a timed block. enableWithNewPin
 * replaces all stored keys with a fresh salt and hash. verify reads, compares and updates the
 * failure state inside one edit. disable runs verify first and clears the store only when the PIN
 * is correct. Storage IOExceptions come back as Failure or SecurityUnavailable results instead of
 * exceptions, and hashing runs on Dispatchers.Default.
 */
package com.dalvorio.app.security

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

data class AppLockSettings(val enabled: Boolean = false)

/** Bloqueio do app por PIN: guarda só um hash PBKDF2 com sal aleatório, nunca o PIN. */
class AppLockController(
    context: Context,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    enum class EnableResult { Success, Failure }

    enum class DisableResult { Success, Incorrect, NotConfigured, Failure }

    sealed interface VerifyResult {
        data object Correct : VerifyResult
        data object Incorrect : VerifyResult
        data class Blocked(val remainingMs: Long) : VerifyResult
        data object NotConfigured : VerifyResult
        data object SecurityUnavailable : VerifyResult
    }

    /**
     * The file "app_lock" is separate from other stores, so the clear() calls below remove only
     * lock keys.
     */
    private val store: DataStore<Preferences> = PreferenceDataStoreFactory.create {
        context.applicationContext.preferencesDataStoreFile("app_lock")
    }

    // An unreadable store keeps the lock on: the gate then reports SecurityUnavailable.
    val settings: Flow<AppLockSettings> = store.data
        .map { AppLockSettings(enabled = it[PIN_HASH] != null) }
        .catch { if (it is IOException) emit(AppLockSettings(enabled = true)) else throw it }

    suspend fun enableWithNewPin(pin: String): EnableResult {
        // A new 16-byte salt is generated on every enable, so the same PIN gives a different
        // stored hash each time.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        // The hash is computed before the edit, so the slow derivation does not run inside the
        // transaction.
        val hash = pbkdf2(pin, salt)
        return try {
            store.edit {
                // Clearing first also drops any failure count and block time, so setting a new PIN
                // resets the lockout.
                it.clear()
                it[PIN_SALT] = encode(salt)
                it[PIN_HASH] = encode(hash)
            }
            EnableResult.Success
        } catch (e: IOException) {
            EnableResult.Failure
        }
    }

    suspend fun verify(pin: String): VerifyResult {
        // This default is returned only if the edit lambda never assigns a result. An IOException
        // returns SecurityUnavailable directly.
        var result: VerifyResult = VerifyResult.SecurityUnavailable
        try {
            // Read, check and count inside one edit, so concurrent attempts are counted one by one.
            store.edit { prefs ->
                val hash = prefs[PIN_HASH]
                val salt = prefs[PIN_SALT]
                val now = clock()
                // A missing block time is treated as 0, which means not blocked.
                val blockedUntil = prefs[BLOCKED_UNTIL] ?: 0L
                result = when {
                    // Checked first, so a store without a hash reports NotConfigured even if block
                    // keys remain.
                    hash == null || salt == null -> VerifyResult.NotConfigured
                    // While blocked, the PIN is not checked and no failure is counted. For
                    // example, blockedUntil 40000 and now 25000 give Blocked(15000).
                    blockedUntil > now -> VerifyResult.Blocked(blockedUntil - now)
                    // MessageDigest.isEqual compares the hashes without stopping at the first
                    // differing byte. A correct PIN also clears any expired block time.
                    MessageDigest.isEqual(pbkdf2(pin, decode(salt)), decode(hash)) -> {
                        prefs.remove(FAILED_ATTEMPTS)
                        prefs.remove(BLOCKED_UNTIL)
                        VerifyResult.Correct
                    }
                    else -> {
                        // For example, the fourth failure is stored as 4 and returns Incorrect.
                        // The fifth reaches 5, removes the count, sets the block to now + 30000
                        // and returns Blocked(30000). After the block expires, counting starts
                        // again from zero.
                        val failed = (prefs[FAILED_ATTEMPTS] ?: 0) + 1
                        if (failed >= MAX_FAILED_ATTEMPTS) {
                            prefs.remove(FAILED_ATTEMPTS)
                            prefs[BLOCKED_UNTIL] = now + BLOCK_MS
                            VerifyResult.Blocked(BLOCK_MS)
                        } else {
                            prefs[FAILED_ATTEMPTS] = failed
                            VerifyResult.Incorrect
                        }
                    }
                }
            }
        } catch (e: IOException) {
            return VerifyResult.SecurityUnavailable
        }
        return result
    }

    /**
     * verify counts a wrong PIN here too, so failed disable attempts lead to the block just like
     * unlock attempts. Blocked is reported as Incorrect.
     */
    suspend fun disable(pin: String): DisableResult = when (verify(pin)) {
        VerifyResult.Correct -> try {
            store.edit { it.clear() }
            DisableResult.Success
        } catch (e: IOException) {
            DisableResult.Failure
        }
        VerifyResult.NotConfigured -> DisableResult.NotConfigured
        VerifyResult.SecurityUnavailable -> DisableResult.Failure
        VerifyResult.Incorrect, is VerifyResult.Blocked -> DisableResult.Incorrect
    }

    /**
     * With 120000 iterations the work is CPU-bound, so it runs on the Default dispatcher.
     */
    private suspend fun pbkdf2(pin: String, salt: ByteArray): ByteArray = withContext(Dispatchers.Default) {
        // 256 bits gives a 32-byte hash, which is Base64-encoded for storage.
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, HASH_BITS)
        try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // clearPassword wipes the spec's copy of the characters, whatever the outcome of the
            // derivation.
            spec.clearPassword()
        }
    }

    private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private fun decode(text: String): ByteArray = Base64.getDecoder().decode(text)

    companion object {
        const val MAX_FAILED_ATTEMPTS = 5
        const val BLOCK_MS = 30_000L
        private const val ITERATIONS = 120_000
        private const val HASH_BITS = 256
        private const val SALT_BYTES = 16
        private val PIN_HASH = stringPreferencesKey("pin_hash")
        private val PIN_SALT = stringPreferencesKey("pin_salt")
        private val FAILED_ATTEMPTS = intPreferencesKey("failed_attempts")
        private val BLOCKED_UNTIL = longPreferencesKey("blocked_until_ms")
    }
}
