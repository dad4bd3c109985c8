/*
 * Test helpers that drive views and the main looper by hand. Robolectric keeps the main looper
 * paused, so idle advances its fake clock to let tap timeouts and polls fire. waitFor spins the
 * looper against real time for work done on real threads, such as the recorder and the
 * transcription. feedMic, taps and waitFor combine in take to run a whole dictation.
 */
package app.cadence.overlay

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Test helpers: speech for the microphone, fingers on a view, and the main looper's clock. */
object Kit {
    /** 16 kHz mono PCM-16 from Debian's pocketsphinx-testdata: "go forward ten meters". */
    val GO_FORWARD: ByteArray by lazy { File("/usr/share/pocketsphinx/test/data/goforward.raw").readBytes() }

    /** Feeds [pcm] to AudioRecord a chunk every few ms, then reads nothing; returns "all was read". */
    fun feedMic(pcm: ByteArray = GO_FORWARD): () -> Boolean {
        var pos = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // The pause paces the reads, so a recording takes real time, as it would with a
                // live microphone.
                Thread.sleep(5)
                // Once pos reaches the end, n is 0 and every later read returns no data.
                val n = minOf(size, pcm.size - pos)
                System.arraycopy(pcm, pos, data, offset, n)
                pos += n
                return n
            }
        })
        // pos is advanced by the recorder's reading thread; this check turns true once every byte
        // has been handed out.
        return { pos >= pcm.size }
    }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [done], for at most 30 s of real time (the worker threads run for real). */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            // check throws IllegalStateException with "timed out" once 30 s have passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun touch(v: View, action: Int, x: Float = 10f, y: Float = 10f) {
        val t = SystemClock.uptimeMillis()
        // Down and up carry the same timestamp, so a tap has no press length.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /** [n] quick taps, then the wait that lets a single or double tap fire. */
    fun taps(v: View, n: Int = 1) {
        repeat(n) { touch(v, MotionEvent.ACTION_DOWN); touch(v, MotionEvent.ACTION_UP) }
        // With n = 2 the two taps fall inside this wait, so the double-tap callback fires rather
        // than two single taps.
        idle(350)
    }

    fun longPress(v: View) {
        // Holding 600 ms of looper time between down and up triggers the long-press callback.
        touch(v, MotionEvent.ACTION_DOWN); idle(600); touch(v, MotionEvent.ACTION_UP)
    }

    /** The bubble that [service] put over other apps. */
    fun bubbleOf(service: OverlayService): BubbleView =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
            .views.filterIsInstance<BubbleView>().single()

    /** Tap, speak "go forward ten meters", tap, and wait for the outcome. */
    fun take(b: BubbleView) {
        val heard = feedMic()
        taps(b)
        assertEquals(BubbleState.Recording, b.state)
        waitFor(heard)
        taps(b)
        waitFor { b.state != BubbleState.Processing }
    }

    fun clipText(context: Context): String? =
        context.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    /** Every view under [v], [v] included. */
    fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
}
