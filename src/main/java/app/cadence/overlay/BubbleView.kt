package app.cadence.overlay

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.LinearInterpolator
import kotlin.math.abs
import kotlin.math.sin

/**
 * The floating bubble. Gestures (plain view, raw coords so it follows the finger across
 * the screen):
 *  • single tap     → [onSingleTap] (fires at once while recording or processing)
 *  • double tap     → [onDoubleTap]
 *  • triple tap     → [onTripleTap]
 *  • long press     → [onLongPress]
 *  • long press+drag→ move the bubble via [onDrag] / [onDragEnd]
 */
class BubbleView(context: Context) : View(context) {

    /** 0 normal · 1 slow red pulse · 2 fast red pulse. */
    var urgent: Int = 0
        set(v) {
            if (field == v) return
            field = v
            // startAnim() returns early while an animator runs and fixes the duration when it is
            // built, so a new urgency level only changes the pulse speed after this stop and
            // restart.
            if (state == BubbleState.Recording) { stopAnim(); startAnim() }
            invalidate()
        }

    var state: BubbleState = BubbleState.Idle
        set(v) {
            field = v
            when (v) {
                BubbleState.Recording, BubbleState.Processing -> startAnim()
                else -> {
                    stopAnim()
                    if (v == BubbleState.Success || v == BubbleState.Error) {
                        // The bubble goes back to Idle after 900 ms, but only if no other state
                        // was set in the meantime.
                        postDelayed({ if (state == v) state = BubbleState.Idle }, 900)
                    }
                }
            }
            invalidate()
        }

    var elapsedLabel: String = "0:00"
        set(v) { field = v; invalidate() }

    /** Language badge shown on the idle bubble. */
    var langTag: String = "A"
        set(v) { field = v; invalidate() }

    /** Time left in the current recording (for the ring). */
    var remainingMs: Long = WavRecorder.LIMIT_MS
        set(v) { field = v; invalidate() }

    /** Gesture callbacks. */
    var onSingleTap: () -> Unit = {}
    var onDoubleTap: () -> Unit = {}
    var onTripleTap: () -> Unit = {}
    var onLongPress: () -> Unit = {}
    var onDrag: (dx: Float, dy: Float) -> Unit = { _, _ -> }
    var onDragEnd: () -> Unit = {}
    /** When false, taps and long presses are swallowed. */
    var interact: Boolean = true

    // Look — from Prefs.
    var idleColor: Int = C.ELEVATED; var idleAlpha: Int = 100
    var activeColor: Int = C.RECORD;   var activeAlpha: Int = 230

    /** Briefly show the language badge big on the idle bubble. */
    fun flashLang() {
        flashing = true; invalidate()
        // Removing the callback before posting it restarts the 800 ms window when flashes repeat.
        handler.removeCallbacks(endFlash); handler.postDelayed(endFlash, 800)
    }

    private var flashing = false

    fun applyLook(prefs: Prefs) {
        idleColor = prefs.idleColor;     idleAlpha = prefs.idleAlpha
        activeColor = prefs.activeColor; activeAlpha = prefs.activeAlpha
        langTag = prefs.languageBadge()
        invalidate()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val endFlash = Runnable { flashing = false; invalidate() }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(context, 2f).toFloat()
    }
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("serif", Typeface.NORMAL)
        textSize = sp(context, 11f)
    }
    private val langPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        textSize = sp(context, 10f); letterSpacing = 0.08f
    }
    private val rect = RectF()

    private var pulse = 0f   // 0..1
    private var anim: ValueAnimator? = null

    private var tapCount = 0
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * The long-press wait is never shorter than 380 ms, whatever the system timeout is.
     */
    private val longMs = ViewConfiguration.getLongPressTimeout().toLong().coerceAtLeast(380L)
    private var downX = 0f; private var downY = 0f
    private var dragging = false; private var dragArmed = false; private var moved = false

    private val longPress = Runnable {
        // Held in place → arm the drag.
        dragArmed = true
        performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
    }
    /**
     * The count check skips the callback if more taps arrived after this one was posted.
     */
    private val fireSingle = Runnable { if (tapCount == 1) onSingleTap(); tapCount = 0 }
    private val fireDouble = Runnable { if (tapCount == 2) onDoubleTap(); tapCount = 0 }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The bubble is always 64 dp square, whatever the measure specs say.
        val s = dp(context, 64f)
        setMeasuredDimension(s, s)
    }

    // ── Draw ────────────────────────────────────────────────────────────────────
    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The radius is inset 3 dp so the ring stroke centred on it is not clipped by the view
        // bounds.
        val r = width / 2f - dp(context, 3f)

        // The fill colour carries meaning (neutral / red / green) at a transparency you choose.
        // Inside each state the *inner* parts (waveform, timer, icons) use a high-contrast
        // ink so they stay legible whatever colour you pick.
        val bg = fillColor()
        val deco = contrastOn(bg)
        fill.color = bg
        canvas.drawCircle(cx, cy, r, fill)

        // Recording RING — a thick rounded arc that grows as the timer runs out.
        // It turns RED and the bubble PULSES when urgent.
        if (state == BubbleState.Recording) {
            // This is the fraction of the 5-minute budget already used. For example, 180 000 ms
            // left gives 1 − 0.6 = 0.4, a 144° arc. Negative or over-budget values are clamped to
            // a full or empty ring.
            val frac = (1f - remainingMs / WavRecorder.LIMIT_MS.toFloat()).coerceIn(0f, 1f)
            ring.style = Paint.Style.STROKE
            ring.strokeCap = Paint.Cap.ROUND
            ring.strokeWidth = dp(context, if (urgent > 0) 3.5f else 2.5f).toFloat()
            ring.color = withAlpha(deco, 36)
            canvas.drawCircle(cx, cy, r, ring)
            // Urgent: the arc turns red and a white halo pulses inward.
            ring.color = if (urgent > 0) withAlpha(C.RECORD, if (urgent >= 2) 255 else 200)
                         else withAlpha(deco, 180)
            rect.set(cx - r, cy - r, cx + r, cy + r)
            canvas.drawArc(rect, -90f, 360f * frac, false, ring)
            if (urgent > 0) {
                // The halo alpha runs from 90 to 180 as pulse goes from 0 to 1, and the circle
                // shrinks inward by up to 4 dp.
                val halo = (90 + (pulse * 90)).toInt()
                ring.color = withAlpha(Color.WHITE, halo)
                canvas.drawCircle(cx, cy, r - pulse * dp(context, 4f), ring)
            }
        } else if (state == BubbleState.Processing) {
            // Orbiting arc at the rim
            ring.color = deco
            ring.strokeCap = Paint.Cap.ROUND
            val pad = 8f
            rect.set(cx - r + pad, cy - r + pad, cx + r - pad, cy + r - pad)
            // Pulse rotates the arc's start through a full turn each cycle, so the 110° arc orbits
            // the rim.
            canvas.drawArc(rect, 360f * pulse, 110f, false, ring)
        } else {
            ring.color = withAlpha(deco, 40)
            canvas.drawCircle(cx, cy, r, ring)
        }

        // While flashing, the idle bubble shows the language badge big.
        if (flashing && state == BubbleState.Idle) {
            langPaint.color = deco
            langPaint.textSize = sp(context, 16f)
            canvas.drawText(langTag, cx, cy + langPaint.textSize / 3f, langPaint)
            // The big badge replaces the inner glyph entirely, so the rest of the drawing is
            // skipped.
            return
        }

        // Inner glyph
        label.color = deco
        when (state) {
            BubbleState.Recording -> drawTimer(canvas, cx, cy)
            BubbleState.Success -> drawCheck(canvas, cx, cy, deco)
            BubbleState.Error -> drawX(canvas, cx, cy, deco)
            else -> {
                // Waveform (animated while processing) with the language badge below it.
                drawWave(canvas, cx, cy - dp(context, 5f), state == BubbleState.Processing, deco)
                langPaint.color = withAlpha(deco, 220)
                // The flash branch leaves langPaint at 16 sp, so the size must be set again here.
                langPaint.textSize = sp(context, 9.5f)
                canvas.drawText(langTag, cx, cy + r - dp(context, 11f), langPaint)
            }
        }
    }

    /** The fill colour for the current state; urgent recording pulses red. */
    private fun fillColor(): Int = when (state) {
        BubbleState.Success -> withAlpha(C.SUCCESS, 230)
        BubbleState.Recording, BubbleState.Error -> {
            if (state == BubbleState.Recording && urgent > 0) {
                val rate = if (urgent >= 2) 2 else 1
                // The alpha swings between 90 and activeAlpha. With activeAlpha 230, rate 1 and
                // pulse 0.25, it is 90 + sin(π/4)·140 ≈ 189. The coerce keeps the result within
                // 80..255 even when activeAlpha is below 90.
                val a = (90 + abs(sin((pulse * Math.PI * rate).toFloat())) * (activeAlpha - 90))
                    .toInt().coerceIn(80, 255)
                withAlpha(C.RECORD, a)
            } else withAlpha(activeColor, activeAlpha)
        }
        else -> withAlpha(idleColor, idleAlpha)
    }

    /** A little animated waveform. [live] = actively animating (else a gentle fixed shape). */
    private fun drawWave(canvas: Canvas, cx: Float, cy: Float, live: Boolean, ink: Int) {
        bar.color = ink
        val w = dp(context, 3.5f); val gap = dp(context, 4.5f)
        val bars = 5
        val base = floatArrayOf(10f, 16f, 22f, 16f, 10f)
        // The first bar's left edge is chosen so that 5 bars and 4 gaps are centred on cx.
        var x = cx - (bars * w + (bars - 1) * gap) / 2f
        for (i in 0 until bars) {
            val h = if (live) base[i] + 4f * sin(pulse * 8 + i) else base[i]
            val halfH = dp(context, h) / 2f
            canvas.drawRoundRect(x, cy - halfH, x + w, cy + halfH, 4f, 4f, bar)
            x += w + gap
        }
    }

    private fun drawTimer(canvas: Canvas, cx: Float, cy: Float) {
        canvas.drawText(elapsedLabel, cx, cy + label.textSize / 3f, label)
    }

    private fun drawCheck(canvas: Canvas, cx: Float, cy: Float, ink: Int) {
        bar.color = ink; bar.strokeWidth = dp(context, 2.5f).toFloat(); bar.style = Paint.Style.STROKE
        bar.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(cx - 10f, cy, cx - 2f, cy + 9f, bar)
        canvas.drawLine(cx - 2f, cy + 9f, cx + 12f, cy - 10f, bar)
        // `bar` is shared with drawWave, which fills its bars, so the style is put back to FILL.
        bar.style = Paint.Style.FILL
    }

    private fun drawX(canvas: Canvas, cx: Float, cy: Float, ink: Int) {
        bar.color = ink; bar.strokeWidth = dp(context, 2.5f).toFloat(); bar.style = Paint.Style.STROKE
        bar.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(cx - 8f, cy - 8f, cx + 8f, cy + 8f, bar)
        canvas.drawLine(cx + 8f, cy - 8f, cx - 8f, cy + 8f, bar)
        bar.style = Paint.Style.FILL
    }

    // ── Touch: drag vs double vs triple ─────────────────────────────────────────
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX; downY = event.rawY
                dragging = false; dragArmed = false; moved = false
                handler.removeCallbacks(longPress)
                handler.postDelayed(longPress, longMs)
                // This stops a scrolling parent from taking over the gesture once the finger
                // moves.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downX; val dy = event.rawY - downY
                // Squared distances are compared, which avoids a square root.
                if (dx * dx + dy * dy > slop * slop) {
                    moved = true
                    if (dragArmed) {
                        dragging = true
                        handler.removeCallbacks(longPress)
                        onDrag(dx, dy)
                        // The origin is reset after each drag step, so onDrag receives incremental
                        // deltas, not totals from the press point.
                        downX = event.rawX; downY = event.rawY  // deltas are incremental
                    } else {
                        // Dragging before it became a hold = a tap-scroll; cancel the long-press wait.
                        handler.removeCallbacks(longPress)
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPress)
                if (dragging) {            // ended a long-press-drag
                    onDragEnd(); tapCount = 0; return true
                }
                if (!interact) return true              // taps swallowed
                // A move past slop before the hold armed counts as neither a tap nor a long press.
                if (moved && !dragArmed) { return true } // it was a scroll — not a tap

                // A hold that never moved past slop reports onLongPress on release, not when the
                // timer fires.
                if (dragArmed) { onLongPress(); tapCount = 0; performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP); return true }

                // While recording or processing, a tap fires the single-tap callback at once,
                // without waiting for the double/triple-tap window.
                if (state == BubbleState.Recording || state == BubbleState.Processing) {
                    // Pending single or double callbacks are dropped so an earlier idle tap cannot
                    // fire late.
                    handler.removeCallbacks(fireSingle); handler.removeCallbacks(fireDouble)
                    tapCount = 0; onSingleTap(); return true
                }

                tapCount++
                handler.removeCallbacks(fireSingle); handler.removeCallbacks(fireDouble)
                performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
                // Each tap cancels the previous pending callback and posts a new one. A third tap
                // fires at once with no wait.
                when (tapCount) {
                    1 -> handler.postDelayed(fireSingle, 300)
                    2 -> handler.postDelayed(fireDouble, 260)
                    else -> { tapCount = 0; onTripleTap() }
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPress)
                // A cancelled gesture still ends any drag in progress, so the caller can settle
                // the bubble's position.
                if (dragging) onDragEnd()
                if (!interact) return true
                tapCount = 0
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    // ── Animation ───────────────────────────────────────────────────────────────
    private fun startAnim() {
        // Only the first call builds an animator, so repeated state changes never stack animators.
        // A changed `urgent` takes effect only after stopAnim().
        if (anim?.isRunning == true) return
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            // Urgent = faster red pulse. Normal = a calm breath.
            duration = when (urgent) { 2 -> 380L; 1 -> 720L; else -> 1400L }
            repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
            addUpdateListener { pulse = it.animatedFraction; invalidate() }
            start()
        }
    }
    /**
     * Pulse is reset so static states draw with no leftover animation phase.
     */
    private fun stopAnim() { anim?.cancel(); anim = null; pulse = 0f }

    override fun onDetachedFromWindow() {
        stopAnim()
        // Pending runnables are removed so no gesture callback or redraw fires after detach.
        handler.removeCallbacks(longPress); handler.removeCallbacks(fireSingle)
        handler.removeCallbacks(fireDouble); handler.removeCallbacks(endFlash)
        super.onDetachedFromWindow()
    }
}
