/*
 * Opens the system internal-storage settings screen and reports whether it could. Both a failed
 * resolve and an ActivityNotFoundException give Unavailable.
 */
package com.dalvorio.app.service

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Outcome of opening the system storage settings, where the user ejects the drive. */
enum class EjectLaunchResult { Launched, Unavailable }

fun openStorageSettingsForEject(context: Context): EjectLaunchResult {
    val intent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
    if (intent.resolveActivity(context.packageManager) == null) return EjectLaunchResult.Unavailable
    return try {
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. addFlags
        // changes the intent in place.
        context.startActivity(if (context is android.app.Activity) intent else intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        EjectLaunchResult.Launched
    } catch (e: ActivityNotFoundException) {
        EjectLaunchResult.Unavailable
    }
}
