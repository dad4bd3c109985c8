/*
 * Builds the whole setup and settings screen in code as one vertical column inside a ScrollView,
 * and every control writes straight into Prefs as it changes. refresh recomputes everything that
 * depends on outside state: the grants, the API key, the language and the learned words. It runs
 * on resume, after a permission answer and after edits that affect it. Look edits go through
 * lookChanged, which repaints the preview and, when the bubble is meant to be on, sends
 * OverlayService a new start so a running bubble re-reads the saved look. The grant rows are tied
 * to ask by list index, so grants, grantButtons and the branches of ask must stay in the same
 * order.
 */
package app.cadence.overlay

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

/**
 * Setup and settings on one scrolling screen, built in code: the status, the four grants, the
 * bubble switch and every preference.
 */
class MainActivity : Activity() {
    private lateinit var prefs: Prefs
    private lateinit var status: TextView
    private lateinit var toggle: Button
    private lateinit var langNow: TextView
    private lateinit var learnedList: LinearLayout
    private lateinit var preview: BubbleView
    /**
     * Repaint callbacks for every colour swatch in both look rows. A click on any swatch runs all
     * of them so the selection outline moves, and each callback reads the saved colour of its own
     * state.
     */
    private val swatches = mutableListOf<() -> Unit>()
    /** One row per grant: its title, its hint and whether it is given ([ask] asks for it by row). */
    private val grants = listOf(
        Triple(R.string.perm_mic, R.string.perm_mic_hint, ::micGranted),
        Triple(R.string.perm_notif, R.string.perm_notif_hint, ::notifGranted),
        Triple(R.string.perm_overlay, R.string.perm_overlay_hint, { Settings.canDrawOverlays(this) }),
        Triple(R.string.perm_type, R.string.perm_type_hint, { InsertService.enabled(this) }),
    )
    /**
     * Filled in grants order during onCreate, so index i here is the button for grants[i]; refresh
     * relies on that to relabel and disable the rows.
     */
    private val grantButtons = mutableListOf<Button>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = dp(this@MainActivity, 20f)
            setPadding(pad, pad, pad, pad)
        }
        col.addView(text(getString(R.string.app_name), 28f, C.INK).apply { typeface = Typeface.SERIF })
        col.addView(text(getString(R.string.home_kicker), 14f, C.INK_MUTED))
        status = text("", 16f, C.INK)
        col.addView(status)

        // The index passed to ask is the row's position, which ask maps to a fixed permission
        // request or settings screen.
        grants.forEachIndexed { i, (title, hint, _) ->
            val allow = button(getString(R.string.allow)) { ask(i) }
            grantButtons += allow
            col.addView(row(title, hint, allow))
        }
        toggle = button("") {
            // The preference is flipped first so that the start or stop below, and the label set
            // by refresh, both follow the new value.
            prefs.overlayOn = !prefs.overlayOn
            val svc = Intent(this, OverlayService::class.java)
            if (prefs.overlayOn) startForegroundService(svc) else stopService(svc)
            refresh()
        }
        col.addView(toggle)

        col.addView(heading(R.string.api_key))
        // Saves on every keystroke. refresh runs too because an empty key adds an entry to the
        // setup-needed status.
        col.addView(edit(prefs.apiKeyOverride, R.string.api_key_hint) { prefs.apiKeyOverride = it; refresh() })

        col.addView(heading(R.string.style_title))
        col.addView(text(getString(R.string.style_lead), 14f, C.INK_MUTED))
        val group = RadioGroup(this)
        STYLES.forEach { (id, label) ->
            group.addView(RadioButton(this).apply {
                // getValue throws if STYLES holds an id with no entry in STYLE_HINTS, so every
                // style id needs a hint there.
                text = "$label — ${getString(STYLE_HINTS.getValue(id))}"
                setTextColor(C.INK)
                isChecked = prefs.style == id
                setOnClickListener { prefs.style = id }
            })
        }
        col.addView(group)
        col.addView(switch(R.string.refine, R.string.refine_hint, prefs.autoRefine) { prefs.autoRefine = it })
        col.addView(switch(R.string.fillers, R.string.fillers_hint, prefs.fillerWords) { prefs.fillerWords = it })

        col.addView(heading(R.string.lang_title))
        col.addView(text(getString(R.string.lang_hint), 14f, C.INK_MUTED))
        langNow = text("", 16f, C.INK)
        col.addView(langNow)
        col.addView(LinearLayout(this).apply {
            // Quick buttons for the primary languages. The dialog below offers the full LANGUAGES
            // list by position, so item i of the dialog picks LANGUAGES[i].
            PRIMARY_LANGS.forEach { (id, _) -> addView(button(languageLabel(id)) { pickLanguage(id) }) }
        })
        col.addView(button(getString(R.string.lang_more)) {
            AlertDialog.Builder(this)
                .setTitle(R.string.pick_language)
                .setItems(LANGUAGES.map { it.second }.toTypedArray()) { _, i -> pickLanguage(LANGUAGES[i].first) }
                .show()
        })

        col.addView(heading(R.string.dict_title))
        col.addView(text(getString(R.string.dict_hint), 14f, C.INK_MUTED))
        col.addView(edit(prefs.names, R.string.dict_prompt) { prefs.names = it })
        col.addView(heading(R.string.learned))
        learnedList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(learnedList)

        col.addView(switch(R.string.autostart, R.string.autostart_hint, prefs.autoStart) { prefs.autoStart = it })
        col.addView(switch(R.string.only_fields, R.string.only_fields_hint, prefs.onlyInFields) {
            // lookChanged sends the service a new start, and its handling of a running bubble
            // recomputes whether taps count, so the new setting takes effect without recreating
            // the bubble.
            prefs.onlyInFields = it; lookChanged()
        })

        col.addView(heading(R.string.idle_look))
        col.addView(text(getString(R.string.idle_look_hint), 14f, C.INK_MUTED))
        // The idle and active rows are built by the same helper, and each is given the getters and
        // setters for its own preferences.
        look(col, { prefs.idleColor }, { prefs.idleColor = it }, prefs.idleAlpha) { prefs.idleAlpha = it }
        col.addView(heading(R.string.active_look))
        look(col, { prefs.activeColor }, { prefs.activeColor = it }, prefs.activeAlpha) { prefs.activeAlpha = it }
        preview = BubbleView(this).apply {
            applyLook(prefs)
            onSingleTap = BubbleToggleAction(this)
        }
        col.addView(preview)
        col.addView(text(getString(R.string.preview_hint), 14f, C.INK_MUTED))

        setContentView(ScrollView(this).apply { setBackgroundColor(C.PAPER); addView(col) })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, which catches grants given in the system settings
        // screens that ask opens.
        refresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the labels need updating; refresh reads the answer again through
        // checkSelfPermission.
        refresh()
    }

    /** Status, grant rows, bubble switch, language and learned words, from the current state. */
    private fun refresh() {
        // Each grant whose check returns false contributes its title, and an empty prefs.apiKey()
        // adds one more entry. For example, with no microphone grant, no overlay grant and a key
        // set, the status reads "Setup needed: " followed by those two titles joined by a comma.
        val missing = grants.filter { !it.third() }.map { getString(it.first) } +
            listOfNotNull(getString(R.string.api_key_need).takeIf { prefs.apiKey().isEmpty() })
        status.text = if (missing.isEmpty()) getString(R.string.ready)
            else getString(R.string.setup_needed) + ": " + missing.joinToString(", ")
        status.setTextColor(if (missing.isEmpty()) C.SUCCESS else C.RECORD)
        grants.forEachIndexed { i, g ->
            val given = g.third()
            grantButtons[i].text = getString(if (given) R.string.on else R.string.allow)
            // A given grant shows the "on" label and can't be pressed again. Below API 33
            // notifGranted is always true, so the notification row is disabled on those versions
            // and ask never reaches its index-1 branch there.
            grantButtons[i].isEnabled = !given
        }
        toggle.text = getString(if (prefs.overlayOn) R.string.btn_hide else R.string.btn_show)
        langNow.text = languageLabel(prefs.language)
        // The list is rebuilt from scratch each time so that removed and newly learned pairs both
        // show. With nothing learned it shows one faint placeholder line.
        learnedList.removeAllViews()
        val learned = prefs.learnedHints()
        if (learned.isEmpty()) learnedList.addView(text(getString(R.string.dict_empty), 14f, C.INK_FAINT))
        learned.forEach { (from, to) ->
            learnedList.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(text("$from → $to", 16f, C.INK), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // Removal is keyed by the corrected word, and then refresh redraws the list.
                addView(button(getString(R.string.remove)) { prefs.removeLearned(to); refresh() })
            })
        }
    }

    private fun micGranted() = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * The runtime notification permission exists only from API 33 on, so earlier versions count as
     * granted.
     */
    private fun notifGranted() = Build.VERSION.SDK_INT < 33 ||
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * i is the row index from grants: 0 is the microphone, 1 notifications, 2 draw-over-apps, and
     * anything else the accessibility settings.
     */
    private fun ask(i: Int) {
        when (i) {
            0 -> requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
            1 -> if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
            // The package: URI opens the overlay setting for this app directly rather than the
            // list of all apps.
            2 -> startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            else -> startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
    }

    /**
     * refresh shows the new language in langNow, and lookChanged passes it to the preview and to a
     * running bubble by the same path a look change takes.
     */
    private fun pickLanguage(id: String) {
        prefs.language = id
        refresh()
        lookChanged()
    }

    /** A colour row from [BUBBLE_COLORS] and a transparency slider for one bubble state. */
    private fun look(col: LinearLayout, current: () -> Int, saveColor: (Int) -> Unit, alpha: Int, saveAlpha: (Int) -> Unit) {
        val row = LinearLayout(this)
        BUBBLE_COLORS.forEach { (c, name) ->
            val swatch = TextView(this).apply {
                text = name
                textSize = 11f
                maxLines = 1
                gravity = Gravity.CENTER
                setTextColor(contrastOn(c))
                // Saves the picked colour and repaints every swatch on the screen, so only the
                // picked swatch of each state keeps the outline. Then it pushes the new look out.
                setOnClickListener { saveColor(c); swatches.forEach { it() }; lookChanged() }
            }
            // Draws a rounded fill in the swatch colour, plus a 3 dp ink outline when that colour
            // equals the saved colour for this state. It is kept in swatches so later clicks can
            // redraw it.
            val paint = {
                swatch.background = GradientDrawable().apply {
                    setColor(c); cornerRadius = dp(this@MainActivity, 8f).toFloat()
                    if (current() == c) setStroke(dp(this@MainActivity, 3f), C.INK)
                }
            }
            paint()
            swatches += paint
            // Zero width with weight 1 makes all the swatches share the row equally.
            row.addView(swatch, LinearLayout.LayoutParams(0, dp(this, 40f), 1f))
        }
        col.addView(row)
        val pct = text("", 14f, C.INK_MUTED)
        col.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text(getString(R.string.transparency), 14f, C.INK))
            addView(SeekBar(this@MainActivity).apply {
                // The slider works in percent (0..100), while the preference stores alpha as
                // 0..255.
                max = 100
                setOnSeekBarChangeListener(AlphaSeekBarListener(pct) { saveAlpha(it); lookChanged() })
                // Converts the saved alpha to percent with integer division; for example, alpha
                // 200 gives 20000 / 255 = 78.
                progress = alpha * 100 / 255
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(pct)
        })
    }

    /** Shows the saved look in the preview and hands it to a running bubble. */
    private fun lookChanged() {
        preview.applyLook(prefs)
        // OverlayService treats a repeated start as a signal to re-apply the look. The start is
        // sent only while the bubble is wanted and overlays are allowed, because without that
        // grant the service stops itself.
        if (prefs.overlayOn && Settings.canDrawOverlays(this)) {
            startForegroundService(Intent(this, OverlayService::class.java))
        }
    }

    private fun text(s: String, size: Float, color: Int) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color)
    }

    private fun heading(res: Int) = text(getString(res), 20f, C.INK).apply {
        typeface = Typeface.SERIF
        setPadding(0, dp(this@MainActivity, 20f), 0, dp(this@MainActivity, 4f))
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    private fun row(title: Int, hint: Int, action: View) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(getString(title), 16f, C.INK))
            addView(text(getString(hint), 13f, C.INK_MUTED))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(action)
    }

    private fun edit(value: String, hint: Int, save: (String) -> Unit) = EditText(this).apply {
        setText(value)
        setHint(hint)
        setTextColor(C.INK)
        // The watcher is added after setText, so filling in the saved value doesn't call save.
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { save(s.toString()) }
        })
    }

    private fun switch(title: Int, hint: Int, on: Boolean, save: (Boolean) -> Unit) =
        row(title, hint, Switch(this).apply {
            isChecked = on
            // isChecked is set before the listener is attached, so the initial state isn't saved
            // back.
            setOnCheckedChangeListener { _, v -> save(v) }
        })

    companion object {
        // Hint strings per style id, looked up for every entry of STYLES when the radio buttons
        // are built.
        private val STYLE_HINTS = mapOf(
            "natural" to R.string.style_natural_hint, "verbatim" to R.string.style_verbatim_hint,
            "formal" to R.string.style_formal_hint, "casual" to R.string.style_casual_hint,
            "concise" to R.string.style_concise_hint,
        )
    }
}
