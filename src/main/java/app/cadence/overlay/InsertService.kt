package app.cadence.overlay

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo

/**
 * The hands of the operation: an AccessibilityService that puts Rege's words
 * into whatever field the user is typing in, and watches for the moment
 * the user corrects an insertion themselves — their corrections teach Rege.
 *
 * Insertion is best-effort — a field that won't take the write gets the text
 * on the clipboard instead.
 *
 * Corrections are diffed by [Learner] into replacement rules and land in
 * [Prefs.addLearned].
 */
class InsertService : AccessibilityService() {
    /**
     * Polling and commit timers all run on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** After Rege writes, this watch samples the focused field. Each sample that can read
     *  the field stores its text in [pending] and restarts the quiet timer; the pair
     *  commits to the Learner once the timer fires. [baselineText] is the text Rege last wrote. */
    private var baselineText: String? = null
    private var pending: String? = null
    /** Set once the focus-loss commit is posted, so later polls don't keep pushing it back. */
    private var leftField = false
    private val commitWatch = Runnable { commit() }
    private val poll = object : Runnable {
        override fun run() {
            publishFocus()
            sampleCorrections()
            // Reschedules itself every 280 ms until removeCallbacks(poll) is called.
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    override fun onServiceConnected() {
        instance = this
        // Windows are only listed with FLAG_RETRIEVE_INTERACTIVE_WINDOWS. Without it
        // keyboardOpen() and the per-window scan see nothing.
        // With no info to extend (no system connection), none is set: setServiceInfo(null) throws.
        serviceInfo?.let { serviceInfo = it.apply {
            flags = flags or
                AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS or
                AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or
                AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
        } }
        // Field state is polled as well as read from events.
        handler.removeCallbacks(poll)
        // Removing first keeps a reconnect from running two poll loops.
        handler.post(poll)
        publishFocus()
    }

    override fun onDestroy() {
        handler.removeCallbacks(poll)
        // Cleared only if still this object, so a newer connected instance is left registered.
        if (instance === this) instance = null
        // No focus reports come after this, so the overlay is told no field is active.
        OverlayService.notifyFieldFocus(false)
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        handler.removeCallbacks(poll)
        if (instance === this) instance = null
        OverlayService.notifyFieldFocus(false)
        return super.onUnbind(intent)
    }

    override fun onInterrupt() {}

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        publishFocus()
        sampleCorrections()
    }

    // ── insertion ─────────────────────────────────────────────────────────────

    /** True when something is plausibly accepting text right now: the input
     *  method window is up or an editable field has focus. */
    fun inputActive(): Boolean = try {
        keyboardOpen() || hasEditableFocus()
    } catch (e: Exception) {
        // A failing window or node query counts as no input.
        false
    }

    /** Insert [text] at the focused field's cursor, or copy it. Returns
     *  whether it actually landed in a field. */
    fun insert(text: String): Boolean {
        val trimmed = text.trim()
        // Blank input is neither inserted nor copied.
        if (trimmed.isEmpty()) return false
        val node = focusedField()
        if (node != null) {
            val current = node.text?.toString().orEmpty()
            val start = node.textSelectionStart.coerceAtLeast(0)
            val end = node.textSelectionEnd.coerceAtLeast(start)
            // Unset selection reads as -1, which lands at 0. Out-of-range indices are clamped:
            // "hello" with selection 7..3 gives cs = ce = 5, so the text is appended.
            val cs = start.coerceIn(0, current.length)
            val ce = end.coerceIn(cs, current.length)
            // Replaces the selection. "hi there" with cursor 2 and "you" gives "hi you there".
            val new = current.substring(0, cs) + trimmed.glue(cs, current) + current.substring(ce)
            val args = Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, new)
            }
            if (node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) {
                // Chain a fresh correction watch to whatever Rege just wrote.
                watchAfterInsert(new)
                return true
            }
            // Couldn't write directly — put it on the clipboard, then try to
            // focus-paste as a second chance.
            copy(trimmed)
            if (node.performAction(AccessibilityNodeInfo.ACTION_PASTE)) {
                watchAfterInsert(new)
                return true
            }
        }
        // Reached with no field, or when both write and paste failed.
        copy(trimmed)
        return false
    }

    /** Start watching for the user's correction of what Rege just wrote. */
    fun watchAfterInsert(text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        baselineText = t
        // Pending starts equal to the baseline, so a commit with no readable sample learns
        // nothing.
        pending = t
        leftField = false
        // If they never touch the field again, stop watching after a while.
        handler.removeCallbacks(commitWatch)
        handler.postDelayed(commitWatch, IDLE_LIMIT_MS)
    }

    /** Called from both the event stream and the poll while a watch is open:
     *   • field readable with new text → remember it; restart the quiet timer;
     *   • no readable field AND no input active (user left the field) →
     *     commit after a short grace, counted from the first such sample;
     *   • otherwise (no readable field, but input still active) → leave the
     *     timer as it is. */
    private fun sampleCorrections() {
        if (baselineText == null) return
        // The poll runs every 280 ms; each sample whose text changed pushes the commit back by
        // 2800 ms, so the watch commits once the field has been quiet that long.
        val node = focusedField()
        val editable = node?.text?.toString()
        if (editable != null) {
            if (editable == pending) return
            pending = editable
            leftField = false
            // Typing has (re)started — restart the full pause clock.
            handler.removeCallbacks(commitWatch)
            handler.postDelayed(commitWatch, QUIET_MS)
        } else if (!leftField && !inputActive()) {
            // The user left the field: post the short commit once.
            leftField = true
            handler.removeCallbacks(commitWatch)
            // A readable sample with new text within 400 ms replaces this with the longer timer.
            handler.postDelayed(commitWatch, COMMIT_AFTER_FOCUS_LOSS_MS)
        }
        // else: no readable field but input still active — take no action.
    }

    private fun commit() {
        val baseline = baselineText ?: return
        val after = pending ?: return
        // Cleared before learning, so a second firing returns early.
        baselineText = null
        pending = null
        val replacements = Learner.replacements(baseline, after)
        if (replacements.isEmpty()) return
        Prefs(this).addLearned(replacements)
    }

    private fun publishFocus() {
        OverlayService.notifyFieldFocus(inputActive())
    }

    // ── tree helpers ──────────────────────────────────────────────────────────

    private fun keyboardOpen(): Boolean {
        return windows?.any { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD } == true
    }

    /** Whether an editable field currently has input focus. Checks the global
     *  and per-window focus, then the active window. */
    private fun hasEditableFocus(): Boolean {
        if (isField(findFocus(AccessibilityNodeInfo.FOCUS_INPUT))) return true
        windows?.forEach { window ->
            if (window.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD ||
                window.type == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY
            ) return@forEach
            val root = window.root ?: return@forEach
            if (isField(root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT))) return true
        }
        val active = rootInActiveWindow ?: return false
        return isField(active.findFocus(AccessibilityNodeInfo.FOCUS_INPUT))
    }

    /** The editable field most plausibly receiving the insertion. */
    private fun focusedField(): AccessibilityNodeInfo? {
        val global = findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
        if (isField(global)) return global
        val root = rootInActiveWindow ?: return null
        root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.let { if (isField(it)) return it }
        if (root.isFocused && root.isEditable) return root
        // Depth-first, so the first matching node in child order wins.
        return findEditable(root)
    }

    /** A field is editable, a password, a known edit-text class, or a node
     *  that supports ACTION_SET_TEXT. */
    private fun isField(node: AccessibilityNodeInfo?): Boolean {
        if (node == null) return false
        if (node.isEditable || node.isPassword) return true
        val className = node.className?.toString().orEmpty()
        // A substring match also catches subclasses and library fields carrying these names.
        if (
            className.contains("EditText") ||
            className.contains("TextInputEdit") ||
            className.contains("AutoCompleteTextView")
        ) return true
        return node.actionList.any { it.id == AccessibilityNodeInfo.ACTION_SET_TEXT }
    }

    private fun findEditable(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        node.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.let { if (isField(it)) return it }
        if (node.isFocused && node.isEditable) return node
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            val found = findEditable(child)
            if (found != null) return found
        }
        return null
    }

    /** Join inserted words to the surrounding text so we don't fuse
     *  words at the cursor. */
    private fun String.glue(cursor: Int, whole: String): String {
        // Cursor 0 (no previous char) or a preceding whitespace needs no extra space.
        val prev = whole.getOrNull(cursor - 1)?.isWhitespace() ?: true
        return if (prev) this else " $this"
    }

    private fun copy(text: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Rege", text))
    }

    companion object {
        // ────────────────────────────────────────────────────────────────
        // THE LEARNING WINDOW — how long Rege keeps watching a field for
        // YOUR corrections to its own insertions.
        //
        @Volatile var instance: InsertService? = null

        private const val POLL_INTERVAL_MS = 280L
        /** Quiet time after the last readable sample before the watch commits. */
        private const val QUIET_MS = 2800L
        /** Once the user is OUT of the field, how long a lingering edit can keep
         *  counting before the watch closes on what's there. */
        private const val COMMIT_AFTER_FOCUS_LOSS_MS = 400L
        /** Commit delay set right after an insertion. */
        private const val IDLE_LIMIT_MS = 10000L

        /** Is the service switched on in system settings? */
        fun enabled(context: Context): Boolean {
            // A connected instance settles it without querying the system.
            if (instance != null) return true
            val am = context.getSystemService(AccessibilityManager::class.java)
            val installed = am?.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_ALL_MASK
            ).orEmpty()
            // Any enabled service from this package counts.
            if (installed.any { it.resolveInfo?.serviceInfo?.packageName == context.packageName }) return true

            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            // Avoid assuming Android's enabled-services delimiter; the package name is enough.
            return enabled.contains(context.packageName, ignoreCase = true)
        }

        /** Insert via the live service, or copy and return false. */
        fun insertOrCopy(context: Context, text: String): Boolean {
            // Insert trims the text. The fallback below copies it as given.
            instance?.let { return it.insert(text) }
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Rege", text))
            return false
        }
    }
}
