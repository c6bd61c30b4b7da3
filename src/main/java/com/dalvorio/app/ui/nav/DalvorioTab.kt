package com.dalvorio.app.ui.nav

import androidx.annotation.StringRes
import com.dalvorio.app.R

/**
 * App tabs in declaration order, each holding the string resource id of its label.
 */
enum class DalvorioTab(@StringRes val labelRes: Int) {
    HOME(R.string.tab_home),
    ACTIVITY(R.string.tab_activity),
    RESTORE(R.string.tab_restore),
    SETTINGS(R.string.tab_settings),
}
