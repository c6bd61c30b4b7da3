/*
 * Wraps the AndroidX biometric library for weak-class biometrics. availability() reports whether
 * the device can authenticate right now, and authenticate() shows a prompt whose outcomes go to
 * two callbacks. Only BIOMETRIC_SUCCESS counts as available; any other status, such as no hardware
 * or nothing enrolled, is UNAVAILABLE.
 */
package com.dalvorio.app.security

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

enum class BiometricAvailability { AVAILABLE, UNAVAILABLE }

class BiometricSupport(private val context: Context) {
    fun availability(): BiometricAvailability =
        if (BiometricManager.from(context).canAuthenticate(BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
            BiometricAvailability.AVAILABLE
        } else {
            BiometricAvailability.UNAVAILABLE
        }

    /** The negative button ([usePinLabel]), a cancel or an error all lead to [onFallback] (the PIN pad). */
    fun authenticate(
        activity: FragmentActivity,
        promptTitle: String,
        usePinLabel: String,
        onSuccess: () -> Unit,
        onFallback: () -> Unit,
    ) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            // onAuthenticationFailed is not overridden, so a non-matching attempt keeps the prompt
            // open and calls neither callback.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onFallback()
        }
        // A negative button text is required when only biometric authenticators are allowed.
        // Pressing that button arrives as an authentication error.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(promptTitle)
            .setNegativeButtonText(usePinLabel)
            .setAllowedAuthenticators(BIOMETRIC_WEAK)
            .build()
        // Callbacks run on the main executor, and the prompt is bound to this activity.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
    }
}
