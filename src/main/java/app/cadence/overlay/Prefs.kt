package app.cadence.overlay

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** User settings stored on-device. */
class Prefs(context: Context) {
    private val p: SharedPreferences = context.applicationContext.getSharedPreferences("cadence", Context.MODE_PRIVATE)

    /** Whether the overlay is switched on (default off). */
    var overlayOn: Boolean get() = p.getBoolean("overlayOn", false); set(v) = p.edit().putBoolean("overlayOn", v).apply()
    /** Start automatically (default on). */
    var autoStart: Boolean get() = p.getBoolean("autoStart", true); set(v) = p.edit().putBoolean("autoStart", v).apply()
    /** Only capture when a text field is focused. */
    var onlyInFields: Boolean get() = p.getBoolean("onlyInFields", true); set(v) = p.edit().putBoolean("onlyInFields", v).apply()

    // Default: automatic language detection.
    var language: String get() = p.getString("language", "auto") ?: "auto"; set(v) = p.edit().putString("language", v).apply()
    /** The language detected on the last dictation. */
    var lastHeard: String get() = p.getString("lastHeard", "") ?: ""; set(v) = p.edit().putString("lastHeard", v).apply()
    /** Refinement style: natural (default), verbatim, formal, casual or concise. */
    var style: String get() = p.getString("style", "natural") ?: "natural"; set(v) = p.edit().putString("style", v).apply()
    /** AI rewrite of the transcript; on by default. */
    var autoRefine: Boolean get() = p.getBoolean("autoRefine", true); set(v) = p.edit().putBoolean("autoRefine", v).apply()
    /** Keep filler ("erm", "uh") in the transcript. Default off. */
    var fillerWords: Boolean get() = p.getBoolean("fillerWords", false); set(v) = p.edit().putBoolean("fillerWords", v).apply()
    /** Your dictionary — words/names to recognize accurately. */
    var names: String get() = p.getString("names", "") ?: ""; set(v) = p.edit().putString("names", v).apply()
    /** Optional API-key override. */
    var apiKeyOverride: String get() = p.getString("apiKey", "") ?: ""; set(v) = p.edit().putString("apiKey", v).apply()

    // Bubble position (-1 = default).
    var bubbleX: Int get() = p.getInt("bubbleX", -1); set(v) = p.edit().putInt("bubbleX", v).apply()
    var bubbleY: Int get() = p.getInt("bubbleY", -1); set(v) = p.edit().putInt("bubbleY", v).apply()
    // Bubble appearance: user-picked color + opacity, kept separate for each state.
    var idleColor: Int get() = p.getInt("idleColor", C.ELEVATED); set(v) = p.edit().putInt("idleColor", v).apply()
    var idleAlpha: Int get() = p.getInt("idleAlpha", 100); set(v) = p.edit().putInt("idleAlpha", v.coerceIn(28, 255)).apply() // ~39%
    var activeColor: Int get() = p.getInt("activeColor", C.RECORD); set(v) = p.edit().putInt("activeColor", v).apply() // Clay
    var activeAlpha: Int get() = p.getInt("activeAlpha", 230); set(v) = p.edit().putInt("activeAlpha", v.coerceIn(28, 255)).apply()


    /** Resolved API key: the trimmed user override, else empty. */
    fun apiKey(): String =
        apiKeyOverride.trim().ifEmpty { "" }

    /**
     * The recognition dictionary: your typed dictionary plus learned names, without empties,
     * de-duplicated case-insensitively and capped at 80.
     */
    fun keyterms(): List<String> {
        val all = names.split(*charArrayOf()).map { it.trim() } + learnedTargets()
        val seen = HashSet<String>()
        return all.filter { it.isNotEmpty() }.filter { seen.add(it.lowercase()) }.take(80)
    }

    // ---- Learned per-name corrections -----------------------------------------------------
    //
    // Stored as a JSON array of objects.

    /** The learned corrections as (from → to) pairs: 'from' is how it was heard/drafted, 'to' what you meant. */
    fun learnedHints(): List<Pair<String, String>> = try {
        val arr = JSONArray(p.getString("learned", "[]") ?: "[]")
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                val from = it.optString("from").trim(); val to = it.optString("").trim()
                if (to.isEmpty()) null else (from.ifBlank { to } to to)
            }
        }
    } catch (_: Exception) { emptyList() }

    /** The correct names to bias recognition toward (the "to" side), de-duplicated by caller. */
    fun learnedTargets(): List<String> = learnedHints().map { it.second }

    /** Merge extracted hints into the store (most recent first), de-duplicating. Capped at 60. */
    fun addLearned(pairs: List<Pair<String, String>>) {
        if (pairs.isEmpty()) return
        val merged = learnedHints().toMutableList()
        for ((from, to) in pairs) {
            val t = to.trim(); if (t.length < 2) continue
            val f = from.trim().ifBlank { t }
            if (merged.none { it.second.equals(t, true) && it.first.equals(f, true) })
                merged.add(0, f to t)
        }
        saveLearned(merged.take(60))
    }

    /** Remove a learned hint by its 'to' so it stops biasing recognition. */
    fun removeLearned(to: String) {
        val kept = learnedHints().filter { !it.second.equals(to, ignoreCase = true) }
        saveLearned(kept)
    }

    private fun saveLearned(items: List<Pair<String, String>>) {
        val arr = JSONArray()
        for ((from, to) in items) arr.put(JSONObject().put("from", from).put("", to))
        p.edit().putString("learned", arr.toString()).apply()
    }

    // ---- Runtime language ---------------------------------------------------------------------

    /** Cycle the dictation language among the quick picks. Returns the new id. */
    fun cycleSpokenLanguage(): String {
        language = when (language) { "" -> ""; "" -> ""; else -> "" }
        return language
    }

    /** The compact language indicator for the bubble. */
    fun languageBadge(): String = badgeFor(language)

}
