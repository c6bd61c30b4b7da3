/*
 * Lays out the main screen: a bottom navigation bar with one item per DalvorioTab, and a content
 * area that supports pull to refresh. AppShell keeps no state of its own. The caller supplies the
 * selected tab and the refresh flag, and taps and back presses come back through onTabSelected for
 * the caller to apply. The content lambda gets the current tab and is drawn inside the refresh
 * box, after the Scaffold and padding insets. TabIcon tints each icon the same way as its label.
 */
package com.dalvorio.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvorio.app.ui.components.ActivityIcon
import com.dalvorio.app.ui.components.HomeIcon
import com.dalvorio.app.ui.components.RestoreIcon
import com.dalvorio.app.ui.components.SettingsIcon
import com.dalvorio.app.ui.nav.DalvorioTab
import com.dalvorio.app.ui.theme.dalvorioTextSecondary
import com.dalvorio.app.ui.theme.dalvorioViolet

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppShell(
    selectedTab: DalvorioTab,
    onTabSelected: (DalvorioTab) -> Unit,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    content: @Composable (DalvorioTab) -> Unit,
) {
    // Back from any other tab returns to Home.
    BackHandler(enabled = selectedTab != DalvorioTab.HOME) {
        // While Home is selected the handler is disabled, so back falls through to the next
        // dispatcher instead of being consumed here.
        onTabSelected(DalvorioTab.HOME)
    }

    // Scaffold's innerPadding reserves the bottom bar's height, so the content below never draws
    // under it.
    Scaffold(
        bottomBar = {
            NavigationBar(
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp,
            ) {
                // Tabs appear in DalvorioTab declaration order, so reordering the enum reorders the
                // bar.
                DalvorioTab.entries.forEach { item ->
                    val selected = item == selectedTab
                    // The tab highlights only when the caller passes the new selectedTab back in.
                    // Tapping the current tab still calls onTabSelected with the same value.
                    NavigationBarItem(
                        selected = selected,
                        onClick = { onTabSelected(item) },
                        icon = { TabIcon(item, selected) },
                        label = {
                            Text(
                                stringResource(item.labelRes),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = dalvorioViolet,
                            selectedTextColor = dalvorioViolet,
                            indicatorColor = MaterialTheme.colorScheme.surfaceVariant,
                            unselectedIconColor = dalvorioTextSecondary,
                            unselectedTextColor = dalvorioTextSecondary,
                        ),
                    )
                }
            }
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .imePadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The indicator stays visible while isRefreshing is true. The caller must reset it to
            // false after onRefresh finishes, or the spinner never hides.
            PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // The pull gesture reaches the box through nested scrolling, so each tab's content
                // needs a scrollable container to start a refresh.
                content(selectedTab)
            }
        }
    }
}

@Composable
private fun TabIcon(tab: DalvorioTab, selected: Boolean) {
    // The same tint rule as the label colors in the bar keeps the icon and its text matching.
    val color = if (selected) dalvorioViolet else dalvorioTextSecondary
    val size = 20.dp
    // Every DalvorioTab entry needs a branch here, so adding a tab means adding its icon.
    when (tab) {
        DalvorioTab.HOME -> HomeIcon(color = color, size = size)
        DalvorioTab.ACTIVITY -> ActivityIcon(color = color, size = size)
        DalvorioTab.RESTORE -> RestoreIcon(color = color, size = size)
        DalvorioTab.SETTINGS -> SettingsIcon(color = color, size = size)
    }
}
