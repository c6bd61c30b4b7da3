/*
 * Walks a first launch without all-files access through every onboarding step to the home screen,
 * then checks the saved settings, back navigation from Settings and a drive that appears after
 * pull-to-refresh. Every step goes through the harness h, which is built lazily on first use
 * inside the test. close() releases the harness after the test.
 */
package com.dalvorio.app.ui

import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.dalvorio.app.R
import com.dalvorio.app.core.model.SelectionMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs on the JVM under Robolectric with a fixed 411 by 891 dp screen, so layout and scrolling
 * behave like a phone of that size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val h by lazy { AppHarness(compose) }

    @After
    fun close() = h.close()

    @Test
    fun onboardingStepsLeadToTheTabsAndBackGoesHome() {
        h.allFilesAccess(false)
        val scenario = h.launch()
        h.text(R.string.setup_all_files_access_title).assertExists()
        h.click(R.string.setup_all_files_access_action)
        // Robolectric records activities the app starts, and nextStartedActivity pops the latest
        // one; here it must be the system screen for all-files access.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(h.app).nextStartedActivity.action)
        // Access granted in the system screen; the app re-checks when it resumes (here: recreated, as after a rotation).
        h.allFilesAccess(true)
        scenario.recreate()
        compose.waitForIdle()
        h.click(R.string.media_access_action)
        // The media permission request is answered as granted, which moves onboarding on to the
        // battery step.
        h.answerPermissions(scenario, grant = true)
        h.click(R.string.setup_battery_skip_action)
        h.click(R.string.onboarding_protect_all)
        h.answerPermissions(scenario, grant = true)
        h.waitForText(R.string.home_empty_title)
        // Reads only the first emission of the settings flow, which should already hold what the
        // "protect all" choice wrote.
        val saved = runBlocking { h.graph.settingsStore.settings.first() }
        assertTrue(saved.usbCategorySelection.chosen)
        assertEquals(SelectionMode.ALL_PHOTOS, saved.folderSelection.mode)

        h.tab(R.string.tab_settings)
        h.text(R.string.settings_device_section).assertExists()
        // Back from the Settings tab must land on Home rather than close the activity.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        h.text(R.string.home_empty_title).assertExists()

        // A drive plugged in shows after pull-to-refresh.
        h.attachDrive()
        // Swiping down on the scrollable node starts the refresh that picks up the newly attached
        // drive.
        compose.onNode(hasScrollToNodeAction()).performTouchInput { swipeDown() }
        h.waitForText(R.string.home_drive_unknown)
    }
}
