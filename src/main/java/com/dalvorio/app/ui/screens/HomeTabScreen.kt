package com.dalvorio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalvorio.app.R
import com.dalvorio.app.ui.components.ScreenHeader
import com.dalvorio.app.ui.theme.dalvorioTextSecondary
import com.dalvorio.app.ui.theme.dalvorioViolet

/**
 * The LazyItemScope receiver makes this fit a lazy list item slot. As a top-level value it is one
 * shared lambda and is not rebuilt on each recomposition.
 */
internal val headerItem: @Composable LazyItemScope.() -> Unit = { ScreenHeader() }

internal val connectDriveHint: @Composable LazyItemScope.() -> Unit = { Text(
                            text = stringResource(R.string.home_hint_connect_drive),
                            style = MaterialTheme.typography.bodyMedium,
                            color = dalvorioTextSecondary,
                        ) }

/**
 * Unlike the list items in this file, this takes a RowScope receiver, so it fills a Button content
 * slot rather than a lazy list item.
 */
internal val backupNowLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.home_cta_backup_now),
            )
        }

internal val integrityFooter: @Composable LazyItemScope.() -> Unit = { Text(
                        text = stringResource(R.string.home_footer_integrity),
                        style = MaterialTheme.typography.bodySmall,
                        color = dalvorioViolet,
                    ) }

internal val ejectDriveLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.home_eject_drive)) }
