package com.dalvorio.app.ui

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.dalvorio.app.R
import com.dalvorio.app.core.model.SelectionMode
import com.dalvorio.app.data.settings.AppSettings
import com.dalvorio.app.data.settings.resolvedDeviceName
import com.dalvorio.app.license.LicenseConfig
import com.dalvorio.app.stubs.LicenseServerStandIn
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val h by lazy { AppHarness(compose) }

    @After
    fun close() = h.close()
    private fun saved() = runBlocking { h.graph.settingsStore.settings.first() }

    private fun openSettings(vararg media: String) = h.run {
        if (media.isEmpty()) onboarded() else onboarded(*media)
        media("DCIM/Camera/a.jpg", "Pictures/Screenshots/s.png", "Movies/c.mp4")
        launch().also { tab(R.string.tab_settings) }
    }

    @Test
    fun scopeEditSavesTheChosenFolder() {
        openSettings()
        h.click(R.string.scope_gate_selected_folders)
        h.click(R.string.scope_gate_selected_folders)
        h.waitFor { compose.onAllNodes(hasText("Camera")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Camera")).performClick()
        h.click(R.string.onboarding_confirm_selection)
        h.waitFor { saved().folderSelection.mode == SelectionMode.SELECTED_FOLDERS }
        assertEquals(listOf("DCIM/Camera"), saved().folderSelection.folders)
        h.waitForText(R.string.settings_device_section)
    }

    @Test
    fun presetWithDeniedPermissionIsReducedAndReported() {
        val scenario = openSettings(Manifest.permission.READ_MEDIA_IMAGES)
        h.click(R.string.usb_category_profile_complete)
        h.answerPermissions(scenario, grant = false)
        h.text(R.string.usb_category_permission_denied_feedback).assertExists()
        h.waitFor { !saved().usbCategorySelection.videos }
        assertTrue(saved().usbCategorySelection.photos)
        // Custom opens the category editor; unticking photos there is saved.
        h.click(R.string.usb_category_profile_custom)
        h.click(R.string.usb_category_photos)
        h.click(R.string.usb_category_edit_save)
        h.waitFor { !saved().usbCategorySelection.photos }
        h.waitForText(R.string.settings_device_section)
    }

    @Test
    fun renameAndBlankRename() {
        openSettings()
        h.click(R.string.action_rename)
        compose.onNode(hasSetTextAction()).performTextReplacement("Celular da Ana")
        h.click(R.string.action_save)
        h.waitForText(R.string.action_rename)
        compose.onNode(hasText("Celular da Ana")).assertExists()
        h.click(R.string.action_rename)
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        h.click(R.string.action_save)
        h.waitFor { saved().deviceName == null }
        compose.onNode(hasText(resolvedDeviceName(AppSettings()))).assertExists()
        // A permission row opens its system settings screen.
        h.click(R.string.settings_permission_battery)
        val opened = shadowOf(h.app).nextStartedActivity
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened.action)
    }

    @Test
    fun licenceScreenThroughTheRefusingServer() {
        LicenseServerStandIn().use { server ->
            System.setProperty(LicenseConfig.BASE_URL_PROPERTY, server.baseUrl)
            try {
                openSettings()
                h.click(R.string.open_license_settings)
                h.waitForText(R.string.license_offline_notice)
                h.text(R.string.license_status_error).assertExists()
                assertTrue(server.requests.any { it.startsWith("/v1/license/status") })
            } finally {
                System.clearProperty(LicenseConfig.BASE_URL_PROPERTY)
            }
        }
    }

    @Test
    fun appLockGateAtNextStart() {
        openSettings().use {
            h.click(R.string.applock_action_enable)
            h.click(R.string.applock_action_enable)
            repeat(2) {
                compose.onNode(hasSetTextAction()).performTextInput("2580")
                h.click(R.string.applock_continue)
            }
            h.waitForText(R.string.applock_protection_enabled_confirmation)
        }
        // The unlock lasts as long as the process; a new process (a fresh graph's) asks for the PIN.
        h.launch().use { h.waitForText(R.string.home_empty_title) }
        h.graph.unlocked.value = false
        h.launch()
        h.waitForText(R.string.applock_unlock_title)
        // Robolectric reports biometrics available: the gate prompts first, the PIN pad is one tap away.
        h.click(R.string.applock_unlock_show_pin)
        compose.onNode(hasSetTextAction()).performTextInput("1111")
        h.waitForText(R.string.applock_current_pin_incorrect)
        compose.onNode(hasSetTextAction()).performTextInput("2580")
        h.waitForText(R.string.home_empty_title)
    }
}
