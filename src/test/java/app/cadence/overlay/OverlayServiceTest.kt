/*
 * Drives the floating bubble service under Robolectric: each test starts OverlayService through a
 * ServiceController, takes the bubble view it shows, feeds it touches and clock advances through
 * Kit, and checks the bubble's state, the toasts and what Prefs then holds. Prefs is built on the
 * same Application the service runs in, so values set before start() are what the service reads,
 * and positions it saves can be read back here. setUp grants the overlay and microphone
 * permissions most tests rely on. tearDown destroys whatever service is running and clears the
 * field-focus flag, which is set on OverlayService itself and would otherwise carry into the next
 * test.
 */
package app.cadence.overlay

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.view.MotionEvent
import android.view.WindowManager
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    /**
     * Kept so tearDown can destroy the service a test started; null when none was started or the
     * test already destroyed it.
     */
    private var controller: ServiceController<OverlayService>? = null

    @Before fun setUp() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // When this is on, taps count only while a field is focused, so it is turned off here; the
        // one test that needs it turns it back on.
        prefs.onlyInFields = false
        Kit.feedMic()
    }

    @After fun tearDown() {
        controller?.destroy()
        OverlayService.notifyFieldFocus(false)
    }

    /**
     * startCommand(0, 1) delivers a first start with no flags and start id 1; the controller is
     * stored before create() so even a start that fails is torn down.
     */
    private fun start(): OverlayService = Robolectric.buildService(OverlayService::class.java)
        .also { controller = it }.create().startCommand(0, 1).get()

    @Test fun showsBubbleWithNotificationAtSavedPositionReappliesTheLookAndStopsWithoutGrant() {
        prefs.bubbleX = 40; prefs.bubbleY = 300
        val service = start()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("Rege is ready", n.extras.getString(Notification.EXTRA_TITLE))
        val lp = Kit.bubbleOf(service).layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type)
        // The bubble sits at the saved position (40, 300) in an overlay window, the window type
        // that draws over other apps.
        assertEquals(40 to 300, lp.x to lp.y)
        // A start while running re-applies the look picked in settings.
        prefs.idleColor = 0xFF8AA58B.toInt()
        // A second start, id 2, goes to the same running service rather than a new one, and that
        // is when the new colour is picked up.
        controller!!.startCommand(0, 2)
        assertEquals(0xFF8AA58B.toInt(), Kit.bubbleOf(service).idleColor)
        controller!!.destroy()

        ShadowSettings.setCanDrawOverlays(false)
        // Cleared so tearDown does not destroy the first service twice; the next start() stores a
        // fresh controller.
        controller = null
        // Without the draw-over-apps grant the service stops itself instead of showing the bubble.
        assertTrue(shadowOf(start()).isStoppedBySelf)
    }

    @Test fun longPressAndDragMovesAndSavesThePosition() {
        prefs.bubbleX = 40; prefs.bubbleY = 300
        val b = Kit.bubbleOf(start())
        Kit.touch(b, MotionEvent.ACTION_DOWN, 10f, 10f)
        // The finger stays down for 600 ms before it moves, so the press counts as long and the
        // move drags the bubble.
        Kit.idle(600)
        Kit.touch(b, MotionEvent.ACTION_MOVE, 110f, 60f)
        Kit.touch(b, MotionEvent.ACTION_UP, 110f, 60f)
        // The finger moved by (100, 50), so the bubble goes from (40, 300) to (140, 350), and that
        // position is both saved and applied to the window.
        assertEquals(140 to 350, prefs.bubbleX to prefs.bubbleY)
        assertEquals(140, (b.layoutParams as WindowManager.LayoutParams).x)
    }

    @Test fun tapRecordsAndSecondTapTranscribesOrReportsTheError() {
        // With the microphone refused a tap cannot record: the bubble shows Error and the toast
        // names the microphone.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val b = Kit.bubbleOf(start())
        Kit.taps(b)
        assertEquals(BubbleState.Error, b.state)
        assertEquals("Microphone", ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Kit.idle(1000)
        Kit.taps(b)
        assertEquals(BubbleState.Recording, b.state)
        // A take that has just begun shows zero elapsed time.
        assertEquals("0:00", b.elapsedLabel)
        Kit.taps(b)
        // Transcription finishes later, so the test polls until the bubble leaves Processing.
        Kit.waitFor { b.state != BubbleState.Processing }
        assertEquals(BubbleState.Error, b.state)
        // No API key is set in these tests, so ending the take gives Error and a prompt to add
        // one.
        assertEquals("Add an xAI API key in Rege settings.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun theCapEndsATakeOnItsOwn() {
        val service = start()
        val b = Kit.bubbleOf(service)
        Kit.taps(b)
        val recorder = OverlayService::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(service)
        val startedAt = WavRecorder::class.java.getDeclaredField("startedAt").apply { isAccessible = true }
        // The start is backdated to ten seconds short of LIMIT_MS; the label then reads 4:50, so
        // the limit is five minutes, and the remaining time lies within those last ten seconds.
        startedAt.set(recorder, System.currentTimeMillis() - WavRecorder.LIMIT_MS + 10_000)
        // Lets the bubble's timer tick so it reads the changed start time.
        Kit.idle(300)
        assertEquals("4:50", b.elapsedLabel)
        assertEquals(2, b.urgent)
        assertTrue(b.remainingMs in 1..10_000)

        // Backdated by the whole limit, the take ends without a tap and goes on to transcription,
        // which fails here for lack of a key.
        startedAt.set(recorder, System.currentTimeMillis() - WavRecorder.LIMIT_MS)
        Kit.idle(300)
        Kit.waitFor { b.state != BubbleState.Processing }
        assertEquals(BubbleState.Error, b.state)
    }

    @Test fun longPressWhileRecordingDiscardsTheTake() {
        val b = Kit.bubbleOf(start())
        Kit.taps(b)
        assertEquals(BubbleState.Recording, b.state)
        // Earlier toasts are cleared so the null below shows that a discard reports nothing.
        ShadowToast.reset()
        Kit.longPress(b)
        assertEquals(BubbleState.Idle, b.state)
        // Even a second later no toast has come, so the discarded take was neither transcribed nor
        // reported as an error.
        Kit.idle(1000)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test fun doubleTapSwitchesTheLanguage() {
        val b = Kit.bubbleOf(start())
        // Two quick taps leave prefs.language set to something other than auto, and the bubble
        // shows the matching badge without starting a take.
        Kit.taps(b, 2)
        assertFalse(prefs.language == "auto")
        assertEquals(prefs.languageBadge(), b.langTag)
        assertEquals(BubbleState.Idle, b.state)
    }

    @Test fun tripleTapOpensTheApp() {
        val service = start()
        Kit.taps(Kit.bubbleOf(service), 3)
        val opened = shadowOf(service).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK, because there is no
        // activity task to join.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test fun onlyInFieldsTakesTapsWhileAFieldIsActiveOrATakeRuns() {
        prefs.onlyInFields = true
        val b = Kit.bubbleOf(start())
        Kit.taps(b)
        assertEquals(BubbleState.Idle, b.state)

        OverlayService.notifyFieldFocus(true)
        Kit.taps(b)
        assertEquals(BubbleState.Recording, b.state)
        // Losing focus mid-take still lets the bubble take touches, so the take can be ended; once
        // it is discarded, the bubble stops taking them.
        OverlayService.notifyFieldFocus(false)
        assertTrue(b.interact)
        Kit.longPress(b)
        assertEquals(BubbleState.Idle, b.state)
        assertFalse(b.interact)
    }

    @Test fun bootStartsOnlyWithAutoStartOverlayOnAndTheGrant() {
        val receiver = BootReceiver()
        fun started(action: String): Boolean {
            // Cleared first so nextStartedService shows only what this one broadcast started.
            shadowOf(app).clearStartedServices()
            receiver.onReceive(app, Intent(action))
            return shadowOf(app).nextStartedService?.component?.className == OverlayService::class.java.name
        }
        // Auto-start without overlayOn starts nothing and with it starts the service; a boot with
        // auto-start off starts nothing, yet a package update still restarts the overlay; without
        // the overlay grant nothing starts.
        prefs.autoStart = true; prefs.overlayOn = false
        assertFalse(started(Intent.ACTION_BOOT_COMPLETED))
        prefs.overlayOn = true
        assertTrue(started(Intent.ACTION_BOOT_COMPLETED))
        prefs.autoStart = false
        assertFalse(started(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(started(Intent.ACTION_MY_PACKAGE_REPLACED))
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(started(Intent.ACTION_MY_PACKAGE_REPLACED))
    }
}
