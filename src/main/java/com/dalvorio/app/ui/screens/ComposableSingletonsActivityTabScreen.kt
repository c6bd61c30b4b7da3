/*
 * Holds the fixed composable content for the Activity tab as properties of one object, so each
 * lambda is created once and the same instance is handed out on every use. Most take a
 * LazyItemScope receiver, which suits them for use as lazy list items: the tab header, the history
 * loading, error and empty states, and the titles and empty messages for the recent and drives
 * sections.
 */
package com.dalvorio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalvorio.app.R
import com.dalvorio.app.ui.components.DalvorioCard
import com.dalvorio.app.ui.components.ScreenHeader
import com.dalvorio.app.ui.theme.dalvorioRed
import com.dalvorio.app.ui.theme.dalvorioTextSecondary

internal object ComposableSingletonsActivityTabScreen {
    /**
     * The tab header reuses the tab_activity string as its title.
     */
    val tabActivityLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        ScreenHeader(title = stringResource(id = R.string.tab_activity))
    }

    val activityHistoryLoadingLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        InfoCard(text = stringResource(id = R.string.activity_history_loading))
    }

    /**
     * History error state, drawn in dalvorioRed, with its own title and body strings.
     */
    val activityHistoryErrorLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        ResultState(
            color = dalvorioRed,
            title = stringResource(id = R.string.activity_history_error_title),
            subtitle = stringResource(id = R.string.activity_history_error_body),
        )
    }

    /**
     * This is a ColumnScope lambda rather than an item lambda, so it cannot be used as a list item
     * alone and is only reached through the card lambda below. Its two Texts follow each other in
     * the column, with the title in titleMedium and the body in the secondary color.
     */
    val activityHistoryEmptyLambda: @Composable ColumnScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.activity_history_empty_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = stringResource(id = R.string.activity_history_empty_body),
            color = dalvorioTextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * Passes the shared column content above into DalvorioCard rather than building a new lambda
     * for each item.
     */
    val activityHistoryEmptyCardLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        DalvorioCard(
            content = activityHistoryEmptyLambda,
        )
    }

    val activityRecentTitleLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionTitle(title = stringResource(id = R.string.activity_recent_title))
    }

    val activityRecentEmptyLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        InfoCard(text = stringResource(id = R.string.activity_recent_empty))
    }

    val activityDrivesTitleLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionTitle(title = stringResource(id = R.string.activity_drives_title))
    }

    /**
     * This case and the one below use different strings, one for no connected drive and one for an
     * empty drives list.
     */
    val activityNoDriveConnectedLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        InfoCard(text = stringResource(id = R.string.activity_no_drive_connected))
    }

    val activityDrivesEmptyLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        InfoCard(text = stringResource(id = R.string.activity_drives_empty))
    }
}
