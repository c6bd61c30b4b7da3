package com.dalvorio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once and kept in a val, so every caller shares one instance instead of
 * creating a new one per composition.
 */
@Suppress("unused", "ktlint:standard:function-naming")
object ComposableSingletonsScopeScreens {
    /**
     * Labels come from string resources, so the text follows the device locale; each label sits
     * inside a RowScope, so it renders within a Row-based container.
     */
    internal val `lambda$_40402856`: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.onboarding_protect_all))
    }

    internal val `lambda$1920157146`: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.onboarding_customize))
    }

    internal val `lambda$_175634613`: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.usb_category_continue))
    }

    internal val `lambda$_66407146`: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.scope_edit_cancel))
    }

    internal val `lambda$477164071`: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.usb_category_permission_open_settings))
    }

    internal val `lambda$1865662718`: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.usb_category_permission_retry))
    }

    internal val `lambda$1103063268`: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.usb_category_edit_cancel))
    }

    internal val `lambda$_1470860890`: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.usb_category_edit_save))
    }

    internal val `lambda$_128858175`: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.scope_gate_back))
    }

    internal val `lambda$_88366845`: @Composable RowScope.() -> Unit = @Composable {
        Text(androidx.compose.ui.res.stringResource(com.dalvorio.app.R.string.scope_gate_save))
    }
}
