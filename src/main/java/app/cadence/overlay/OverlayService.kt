/*
 * Keeps the floating bubble alive as a foreground service. onStartCommand adds a BubbleView to the
 * window manager once, and later starts only re-apply the saved look. A take moves the bubble from
 * Idle to Recording to Processing and then to Success or Error. startTake starts the recorder and
 * posts ticker on the main handler; finishTake stops it and transcribes on a worker thread;
 * deliver runs back on the main thread to insert the text. The static instance and fieldActive let
 * InsertService report field focus, which refreshInteract combines with the only-in-fields
 * preference and the take state.
 */
package app.cadence.overlay

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.Toast

/**
 * The floating bubble: a foreground service that keeps a [BubbleView] over other apps and runs
 * a take from tap to inserted text.
 *
 * Tap records ([WavRecorder]) and a second tap (or the 5-minute cap) stops; the WAV goes through
 * [TranscribeClient] off the main thread and the text into [InsertService.insertOrCopy].
 */
class OverlayService : Service() {
    private lateinit var prefs: Prefs
    private lateinit var wm: WindowManager
    private val handler = Handler(Looper.getMainLooper())
    private val recorder = WavRecorder()
    private var bubble: BubbleView? = null

    /** While recording: updates the timer, the ring and the urgency, and ends the take at the cap. */
    private val ticker = object : Runnable {
        override fun run() {
            val b = bubble ?: return
            val elapsed = recorder.elapsedMs
            val left = WavRecorder.LIMIT_MS - elapsed
            // Minutes and zero-padded seconds from the elapsed milliseconds; for example, 75_500
            // ms gives "1:15".
            b.elapsedLabel = "%d:%02d".format(elapsed / 60_000, elapsed / 1000 % 60)
            b.remainingMs = left
            // 2 in the last 15 s, 1 in the last minute and 0 otherwise; with 40 s left the value
            // is 1.
            b.urgent = when { left <= 15_000 -> 2; left <= 60_000 -> 1; else -> 0 }
            // Reschedules itself every TICK_MS until the cap is reached. finishTake also removes
            // any pending post, so a stop by tap and a stop at the cap end the loop the same way.
            if (left <= 0) finishTake() else handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        wm = getSystemService(WindowManager::class.java)!!
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called before any early return because a service started with startForegroundService
        // must enter the foreground promptly, even when it is about to stop itself.
        startForeground(NOTIFICATION_ID, notification())
        if (!Settings.canDrawOverlays(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A start while running re-applies the look, so changes made in settings reach the bubble.
        bubble?.let { it.applyLook(prefs); refreshInteract(); return START_STICKY }
        showBubble()
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(ticker)
        recorder.cancel()
        bubble?.let { wm.removeView(it) }
        bubble = null
        // Cleared only while it still points at this service, so it never drops a reference to
        // another instance.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)!!
        // Creating a channel whose ID already exists only updates its name, so repeating this on
        // every start changes nothing else.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_body))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    private fun showBubble() {
        val dm = resources.displayMetrics
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            // -1 = never moved: the right edge, a third of the way down.
            x = prefs.bubbleX.takeIf { it >= 0 } ?: (dm.widthPixels - dp(this@OverlayService, 72f))
            // For example, on a 2400-pixel-tall screen with no saved position, the bubble's top is
            // placed at y = 800.
            y = prefs.bubbleY.takeIf { it >= 0 } ?: (dm.heightPixels / 3)
        }
        val b = BubbleView(this)
        b.applyLook(prefs)
        b.onSingleTap = ::onTap
        // A double tap cycles the spoken language and flashes its badge, without touching a
        // running take.
        b.onDoubleTap = {
            prefs.cycleSpokenLanguage()
            b.langTag = prefs.languageBadge()
            b.flashLang()
        }
        b.onTripleTap = {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        b.onLongPress = {
            // Long press while recording discards the take.
            if (b.state == BubbleState.Recording) {
                // Stops the ticker and discards the audio without transcribing it, then returns
                // the bubble to Idle.
                handler.removeCallbacks(ticker)
                recorder.cancel()
                b.state = BubbleState.Idle
                refreshInteract()
            }
        }
        // Drag deltas move the same layout params the view was added with. The position is written
        // to Prefs only when the drag ends, not on every move.
        b.onDrag = { dx, dy ->
            lp.x += dx.toInt(); lp.y += dy.toInt()
            wm.updateViewLayout(b, lp)
        }
        b.onDragEnd = { prefs.bubbleX = lp.x; prefs.bubbleY = lp.y }
        wm.addView(b, lp)
        bubble = b
        refreshInteract()
    }

    private fun onTap() {
        val b = bubble ?: return
        when (b.state) {
            // Taps during transcription are ignored so a second take can't start over one in
            // flight. Idle, Success and Error all start a new take.
            BubbleState.Processing -> return
            BubbleState.Recording -> finishTake()
            else -> startTake(b)
        }
    }

    private fun startTake(b: BubbleView) {
        // Checked again here because the grant can be revoked after setup. On failure the bubble
        // goes to Error with the grant's title as the message.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            fail(getString(R.string.perm_mic)); return
        }
        try { recorder.start() } catch (e: Exception) { fail(e.message ?: e.toString()); return }
        b.urgent = 0
        b.elapsedLabel = "0:00"
        b.remainingMs = WavRecorder.LIMIT_MS
        b.state = BubbleState.Recording
        refreshInteract()
        // post rather than postDelayed, so the first tick runs at once.
        handler.post(ticker)
    }

    private fun finishTake() {
        val b = bubble ?: return
        handler.removeCallbacks(ticker)
        val wav = recorder.stop()
        b.urgent = 0
        b.state = BubbleState.Processing
        refreshInteract()
        // Transcription runs off the main thread. runCatching captures either the result or the
        // exception, and it is posted back because deliver touches views and shows toasts.
        Thread({
            val outcome = runCatching { TranscribeClient.transcribe(prefs, wav) }
            handler.post { deliver(outcome) }
        }, "cadence-transcribe").start()
    }

    private fun deliver(outcome: Result<TranscribeClient.Result>) {
        // bubble is null after onDestroy, so a result that arrives after the service has stopped
        // is dropped.
        val b = bubble ?: return
        outcome.fold(
            onSuccess = { r ->
                val landed = InsertService.insertOrCopy(this, r.text)
                b.state = BubbleState.Success
                if (!landed) Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
            },
            onFailure = { fail(it.message ?: it.toString()) },
        )
        refreshInteract()
    }

    private fun fail(message: String) {
        bubble?.state = BubbleState.Error
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /** With only-in-fields on, taps count only while a field is active or a take is running. */
    private fun refreshInteract() {
        val b = bubble ?: return
        val busy = b.state == BubbleState.Recording || b.state == BubbleState.Processing
        // For example, with only-in-fields on and no focused field, Idle gives false, while
        // Recording gives true so the stopping tap still lands.
        b.interact = !prefs.onlyInFields || fieldActive || busy
    }

    companion object {
        private const val CHANNEL_ID = "bubble"
        private const val NOTIFICATION_ID = 1
        private const val TICK_MS = 250L

        /**
         * Written by notifyFieldFocus and read by refreshInteract; kept even while no service
         * exists.
         */
        @Volatile private var instance: OverlayService? = null
        @Volatile private var fieldActive = false

        /** Whether a text field is active (from [InsertService]); safe to call with no service running. */
        fun notifyFieldFocus(active: Boolean) {
            fieldActive = active
            // fieldActive is stored even with no service running, so a bubble shown later starts
            // with the current value.
            instance?.refreshInteract()
        }
    }
}
