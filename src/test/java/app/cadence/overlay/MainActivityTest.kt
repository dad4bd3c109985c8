/*
 * Opens MainActivity under Robolectric and checks the screen by walking every view under the
 * window's decor view, matching button labels, texts and hints. Prefs are written before the
 * activity opens to seed its fields, and read afterwards to confirm that clicks and edits were
 * saved.
 */
package app.cadence.overlay

import android.Manifest
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    /**
     * Overlay permission is denied at the start of each test, so setup-needed is the starting
     * state.
     */
    @Before fun setUp() = ShadowSettings.setCanDrawOverlays(false)

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun views(a: MainActivity): List<View> = Kit.all(a.window.decorView)
    private fun texts(a: MainActivity) = views(a).filterIsInstance<TextView>().map { it.text.toString() }
    private fun button(a: MainActivity, label: String) =
        views(a).filterIsInstance<Button>().first { it.text.toString() == label }

    @Test fun opensShowingSetupNeededThenReadyWithTheGrants() {
        prefs.apiKeyOverride = "xai-key"
        prefs.names = "Groq"
        var a = open()
        // The status lists the missing grants after "Setup needed: ", starting with the
        // microphone.
        assertTrue(texts(a).any { it.startsWith("Setup needed: Microphone") && "Draw over apps" in it })
        // All four grant rows start with an Allow button.
        assertEquals(4, views(a).filterIsInstance<Button>().count { it.text == "Allow" })
        assertTrue(views(a).filterIsInstance<EditText>().map { it.text.toString() }.containsAll(listOf("xai-key", "Groq")))

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        // Lists InsertService among the enabled accessibility services, which satisfies the fourth
        // grant.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "app.cadence.overlay/.InsertService")
        // A new activity is opened, so onCreate and refresh read every grant afresh.
        a = open()
        assertTrue("Ready" in texts(a))
        assertEquals(0, views(a).filterIsInstance<Button>().count { it.text == "Allow" })
    }

    @Test fun showAndHideStartAndStopTheBubble() {
        val a = open()
        button(a, "Show bubble").performClick()
        assertTrue(prefs.overlayOn)
        // nextStartedService reports the intent the activity started; nextStoppedService below
        // does the same for stopService.
        assertEquals(OverlayService::class.java.name, shadowOf(a).nextStartedService.component?.className)
        button(a, "Hide bubble").performClick()
        assertTrue(!prefs.overlayOn)
        assertEquals(OverlayService::class.java.name, shadowOf(a).nextStoppedService.component?.className)
    }

    @Test fun settingsControlsSaveWhatIsPicked() {
        prefs.addLearned(listOf("grok" to "Groq"))
        val a = open()
        views(a).filterIsInstance<RadioButton>().first { it.text.startsWith("Formal") }.performClick()
        assertEquals("formal", prefs.style)
        views(a).filterIsInstance<TextView>().first { it.text == "Sage" }.performClick()
        // Clicking the swatch labelled Sage saves that swatch's colour as the idle colour.
        assertEquals(0xFF8AA58B.toInt(), prefs.idleColor)
        val idleSlider = views(a).filterIsInstance<SeekBar>().first()
        // Calls the listener directly, as if the user had dragged the first slider, the idle one,
        // to 50 percent.
        shadowOf(idleSlider).onSeekBarChangeListener.onProgressChanged(idleSlider, 50, true)
        // 50 percent is saved as alpha 127.
        assertEquals(127, prefs.idleAlpha)
        assertTrue("50%" in texts(a))
        // Typing into the API key field saves the value on change, with no save button.
        views(a).filterIsInstance<EditText>().first { it.hint == "Paste your xAI API key" }.setText("typed-key")
        assertEquals("typed-key", prefs.apiKeyOverride)

        assertTrue("grok → Groq" in texts(a))
        // The only Remove button belongs to the single learned pair.
        button(a, "Remove").performClick()
        assertEquals(emptyList<Pair<String, String>>(), prefs.learnedHints())
        assertTrue("Nothing learned yet." in texts(a))
    }
}
