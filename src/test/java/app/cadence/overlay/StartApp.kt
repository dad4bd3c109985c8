/*
 * Runs the whole app against XaiStub. The stub's URL goes into the system property
 * TranscribeClient reads, and MainActivity is set up with its settings filled in by finding views
 * by type and text. The page is then drawn to a PNG. Last, OverlayService is built from the intent
 * the Show bubble click sent, so the bubble that dictates is the one the screen asked for.
 */
package app.cadence.overlay

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubs.XaiStub

/**
 * The start command (README): opens the app under Robolectric, the host, as a user would — grants
 * given, the API key typed, the bubble shown, one take dictated through the xAI stand-in — prints
 * what the screen says and writes target/screen.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * use closes the stub's server when the test ends, even when it fails.
     */
    @Test fun start() = XaiStub("local-key").use { xai ->
        System.setProperty(TranscribeClient.BASE_PROPERTY, xai.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        // Marks InsertService as an enabled accessibility service, in the package/.Class form that
        // this setting holds.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "app.cadence.overlay/.InsertService")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A function rather than a list, so each call walks the view tree as it stands after the
        // clicks above.
        val views = { Kit.all(activity.window.decorView) }
        // The same key the stub was started with, so its requests pass the bearer check.
        views().filterIsInstance<EditText>().first().setText("local-key")
        views().filterIsInstance<Button>().first { it.text == "Show bubble" }.performClick()
        views().filterIsInstance<Switch>().last().performClick() // only in fields: off, no app is typed into here
        Kit.idle(0)
        println(views().filterIsInstance<TextView>().joinToString("\n") { "| " + it.text })

        // A ScrollView holds one child, the whole page, so drawing that child also captures what
        // lies below the visible area.
        val page = views().filterIsInstance<ScrollView>().first().getChildAt(0)
        val shot = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
        // Paper colour is filled in first so transparent parts of the page are not left empty in
        // the PNG.
        Canvas(shot).apply { drawColor(C.PAPER); page.draw(this) }
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")

        val svc = Robolectric.buildService(OverlayService::class.java, shadowOf(activity).nextStartedService)
            .create().startCommand(0, 1).get()
        val bubble = Kit.bubbleOf(svc)
        Kit.take(bubble)
        val clip = Kit.clipText(app)
        println("Bubble: ${bubble.state}; message: ${ShadowToast.getTextOfLatestToast()}; clipboard: $clip")
    }
}
