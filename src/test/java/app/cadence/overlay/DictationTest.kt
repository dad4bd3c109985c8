/*
 * Runs whole dictations under Robolectric. OverlayService shows a real BubbleView, Kit feeds
 * recorded speech into the AudioRecord shadow, TranscribeClient is pointed at the local XaiStub,
 * and InsertService writes into a fake accessibility node. Every service built here is kept in
 * services and destroyed after each test, which also clears OverlayService's static instance.
 * Learning is checked through prefs.learnedHints after the test edits the field the way a user
 * would.
 */
package app.cadence.overlay

import android.Manifest
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.XaiStub

/** Dictation end to end: the bubble, the real recorder, the xAI stand-in, InsertService and Learner. */
@RunWith(RobolectricTestRunner::class)
class DictationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    /**
     * The stub accepts only KEY, which setUp stores as the API key override.
     */
    private val xai = XaiStub(KEY)
    private val services = mutableListOf<ServiceController<*>>()

    @Before fun setUp() {
        // TranscribeClient reads this property for its base URL, so its requests go to the stub's
        // address.
        System.setProperty(TranscribeClient.BASE_PROPERTY, xai.baseUrl)
        prefs.apiKeyOverride = KEY
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Gives the two grants OverlayService checks: the microphone for startTake, and
        // draw-over-apps, without which onStartCommand stops the service.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After fun tearDown() {
        services.forEach { it.destroy() }
        xai.close()
        System.clearProperty(TranscribeClient.BASE_PROPERTY)
    }

    /** Another app's focused text field, sealed as the system hands nodes out; ACTION_SET_TEXT writes its text. */
    private fun field() = AccessibilityNodeInfo.obtain().apply {
        className = "android.widget.EditText"
        isEditable = true; isFocused = true
        edit("")
        shadowOf(this).setOnPerformActionListener { action, args ->
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT)
                true.also { edit(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)) }
            else false
        }
    }

    /** The field's new text, with the cursor at its end or the given selection. */
    private fun AccessibilityNodeInfo.edit(s: CharSequence?, from: Int = s?.length ?: 0, to: Int = from) {
        // Nodes handed out by the system are sealed and reject setters, so the helper unseals the
        // node, writes the text and selection, and seals it again.
        setSealed(false); text = s; setTextSelection(from, to); setSealed(true)
    }

    /** The typing service as the system connects it, with [root] as the active window (and the keyboard up). */
    private fun typing(root: AccessibilityNodeInfo?): InsertService {
        val svc = Robolectric.buildService(InsertService::class.java).also { services += it }.create().get()
        shadowOf(svc).setRootInActiveWindow(root)
        if (root != null) shadowOf(svc).setWindows(listOf(AccessibilityWindowInfo.obtain().apply {
            setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD)
        }))
        // Called by reflection because building the service doesn't connect it the way the system
        // does.
        ReflectionHelpers.callInstanceMethod<Unit>(svc, "onServiceConnected")
        return svc
    }

    private fun bubble(): BubbleView = Kit.bubbleOf(
        Robolectric.buildService(OverlayService::class.java).also { services += it }.create().startCommand(0, 1).get())

    @Test fun dictationLandsInTheFocusedField() {
        val input = field()
        typing(input)
        val b = bubble()
        Kit.take(b)
        assertEquals(BubbleState.Success, b.state)
        // The field receives the stub's rewritten sentence, not the lower-case draft.
        assertEquals("Go forward ten meters.", input.text.toString())
    }

    @Test fun theUsersCorrectionIsLearnedAndFixesTheNextTake() {
        val input = field()
        val svc = typing(input)
        val b = bubble()
        Kit.take(b)
        input.edit("Go forward ten metres.")
        // 3.5 s of looper time lets InsertService's poll see the corrected field and record the
        // pair.
        Kit.idle(3500)
        assertEquals(listOf("meters" to "metres"), prefs.learnedHints())

        input.edit("")
        Kit.take(b)
        // The learned pair is applied to the next draft, so the second take already says "metres".
        assertEquals("Go forward ten metres.", input.text.toString())

        // Leaving the field commits the edit shortly, while the poll goes on.
        input.edit("Go forward eleven metres.")
        Kit.idle(300)
        // Clearing the root and the windows looks to InsertService as if the user has left the
        // field.
        shadowOf(svc).setRootInActiveWindow(null); shadowOf(svc).setWindows(emptyList())
        Kit.idle(1000)
        assertEquals("ten" to "eleven", prefs.learnedHints().first())
    }

    @Test fun withNoFieldTheTextIsCopied() {
        // Turned off so the bubble accepts taps even though no field is active.
        prefs.onlyInFields = false
        typing(null)
        val b = bubble()
        Kit.take(b)
        assertEquals(BubbleState.Success, b.state)
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast())
        assertEquals("Go forward ten meters.", Kit.clipText(app))
    }

    @Test fun insertWritesAtTheCursorReplacesTheSelectionAndGluesWords() {
        val input = field()
        val svc = typing(input)
        input.edit("hi there", 2)
        // The cursor sits after "hi". The spaces around " you " merge with their neighbours, so
        // the result has single spaces.
        assertTrue(svc.insert(" you "))
        assertEquals("hi you there", input.text.toString())
        // The selection 6..11 covers "world", which the insert replaces.
        input.edit("hello world", 6, 11)
        assertTrue(svc.insert("there"))
        assertEquals("hello there", input.text.toString())

        // A field that takes neither the write nor a paste: the text goes to the clipboard.
        shadowOf(input).setOnPerformActionListener { _, _ -> false }
        assertEquals(false, svc.insert("copied words"))
        assertEquals("copied words", Kit.clipText(app))
    }

    @Test fun transcribeClientBranches() {
        val heard = Kit.feedMic()
        val wav = WavRecorder().run { start(); Kit.waitFor(heard); stop() }
        // Returns the message of the thrown exception, or null when the call succeeds.
        fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

        prefs.apiKeyOverride = "wrong-key"
        assertEquals("The API key was rejected. Check it in Rege settings.", failure { TranscribeClient.transcribe(prefs, wav) })
        prefs.apiKeyOverride = KEY
        // copyOf(8000) keeps only the first 8000 bytes of the recording, which transcribe rejects
        // as too short.
        assertEquals("Too short — tap, speak, then tap again.", failure { TranscribeClient.transcribe(prefs, wav.copyOf(8000)) })

        // The rewrite is skipped for verbatim and with auto refine off; learned fixes still apply.
        prefs.addLearned(listOf("meters" to "metres"))
        prefs.style = "verbatim"
        // Verbatim keeps the lower-case draft but still applies the learned correction.
        assertEquals("go forward ten metres", TranscribeClient.transcribe(prefs, wav).text)
        prefs.style = "natural"; prefs.autoRefine = false
        assertEquals("go forward ten metres", TranscribeClient.transcribe(prefs, wav).text)
        prefs.autoRefine = true
        // Result carries the rewritten text and the draft as heard, before the learned
        // corrections.
        assertEquals(TranscribeClient.Result("Go forward ten metres.", "go forward ten meters"), TranscribeClient.transcribe(prefs, wav))
        // A failing rewrite falls back to the fixed draft.
        xai.rewriteAvailable = false
        assertEquals("go forward ten metres", TranscribeClient.transcribe(prefs, wav).text)
    }

    companion object {
        const val KEY = "test-key"
    }
}
