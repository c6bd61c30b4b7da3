/*
 * Holds ten composable lambdas that each show one line of localized text inside a RowScope, suited
 * to row-based slots such as button bodies. Because they are vals of a singleton object, every
 * read returns the same lambda instance rather than a new one.
 */
package com.dalvorio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("unused")
object ComposableSingletonsScopeScreens {
    /**
     * stringResource looks up the string during composition using the current configuration, so
     * the label follows a locale change while the lambda instance stays the same.
     */
    internal val onboardingProtectAllLambda: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.onboarding_protect_all))
    }

    internal val onboardingCustomizeLambda: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.onboarding_customize))
    }

    internal val usbCategoryContinueLambda: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.usb_category_continue))
    }

    internal val scopeEditCancelLambda: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.scope_edit_cancel))
    }

    internal val usbCategoryPermissionOpenSettingsLambda: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.usb_category_permission_open_settings))
    }

    internal val usbCategoryPermissionRetryLambda: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.usb_category_permission_retry))
    }

    internal val usbCategoryEditCancelLambda: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.usb_category_edit_cancel))
    }

    internal val usbCategoryEditSaveLambda: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.usb_category_edit_save))
    }

    /**
     * The RowScope receiver goes unused and the text is the only child, so its placement in the
     * row is left to the caller.
     */
    internal val scopeGateBackLambda: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.scope_gate_back))
    }

    internal val scopeGateSaveLambda: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.scope_gate_save))
    }
}
