// The app's start command under Robolectric (the Android host here), not a test: it starts MainActivity
// as the launcher does on a phone whose user already granted storage, media and battery access, with a
// USB drive (a folder) plugged in, a few photos and a video on the phone, and the licence server's
// refusing stand-in; it saves a screenshot and prints the texts on screen.
// Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// -Ddalvorio.start.taps="Proteger tudo,Usar este pendrive" taps those texts in turn, as a user would
// (permission requests answered "allow"), before the screenshot.
package com.dalvorio.app.stubs

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvorio.app.DalvoRioApp
import com.dalvorio.app.license.LicenseConfig
import com.dalvorio.app.ui.MainActivity
import com.dalvorio.app.ui.isActiveRunState
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<DalvoRioApp>()
        val home = Files.createTempDirectory("dalvorio-start").toFile()
        ShadowEnvironment.addExternalDir("emulated0")
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val phone = File(home, "phone")
        listOf("DCIM/Camera/IMG_0001.jpg", "DCIM/Camera/IMG_0002.jpg", "Pictures/Screenshots/tela.png", "Movies/video.mp4")
            .forEach { File(phone, it).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(4096) { b -> (b * 31 + it.hashCode()).toByte() }) }
        MediaStoreStandIn.install(phone)
        UsbDriveStandIn.attach(app, File(home, "usb"))
        val licence = LicenseServerStandIn()
        System.setProperty(LicenseConfig.BASE_URL_PROPERTY, licence.baseUrl)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, MainActivity::class.java.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            compose.mainClock.advanceTimeBy(1_000) // the splash
            compose.waitForIdle()
            var answered: Any? = null
            System.getProperty("dalvorio.start.taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { label ->
                println("Tap: $label")
                val target = hasText(label) and hasClickAction()
                compose.waitUntil(10_000) { compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
                compose.onAllNodes(target).onFirst().performClick()
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    val request = shadowOf(activity).lastRequestedPermission
                    if (request == null || request === answered) return@onActivity
                    answered = request
                    shadowOf(app).grantPermissions(*request.requestedPermissions)
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                }
                compose.waitUntil(60_000) { !isActiveRunState(app.appGraph.engine.runState.value) }
                compose.waitForIdle()
            }
            // Let the reloads that follow a tap (drives, history; on IO) reach the screen.
            repeat(5) { Thread.sleep(200); compose.waitForIdle() }
            val out = File(System.getProperty("dalvorio.screenshot", "target/screenshots/start.png")).absoluteFile
            scenario.onActivity { saveScreenshot(it, out) }
            println("Screenshot: $out")
            println("Texts on screen:")
            screenTexts(compose).forEach { println("  $it") }
        }
        licence.close()
    }
}

/** Draws the window's decor view into a PNG (Robolectric native graphics). */
fun saveScreenshot(activity: android.app.Activity, out: File) {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    out.parentFile?.mkdirs()
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** The texts of the Compose semantics tree, in drawing order. */
fun screenTexts(compose: ComposeTestRule): List<String> {
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
        node.children.forEach(::walk)
    }
    walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return texts
}
