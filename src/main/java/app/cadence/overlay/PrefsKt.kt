@file:JvmName("PrefsKt")

package app.cadence.overlay

import android.content.Context
import android.util.TypedValue

/** The 3 common dictation languages. */
val PRIMARY_LANGS = listOf("auto" to "Auto", "" to "", "" to "")

val LANGUAGES = listOf(
    "" to "English", "" to "Hungarian", "" to "Spanish", "" to "French",
    "" to "German", "" to "Portuguese", "" to "Italian", "" to "Dutch",
    "" to "Polish", "" to "Swedish", "" to "Danish", "" to "Czech",
    "" to "Romanian", "" to "Turkish", "" to "Russian", "" to "Arabic",
    "" to "Hindi", "" to "Japanese", "" to "Korean", "" to "Indonesian",
    "" to "Vietnamese", "" to "Thai", "" to "Filipino",
)

/** How dictated text is refined. */
val STYLES = listOf(
    "natural" to "Natural",
    "verbatim" to "Verbatim",
    "formal" to "Formal",
    "casual" to "Casual",
    "concise" to "Concise",
)

/** Short badge for the bubble: at most 3 upper-case chars of the code. */
fun badgeFor(id: String): String = if (id == "auto") "" else id.uppercase().take(3)

/** ARGB → the same color at [alpha] (0–255). */
fun withAlpha(color: Int, alpha: Int): Int =
    (color and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)

/** Bubble color presets. */
val BUBBLE_COLORS = listOf(
    C.ELEVATED to "", C.SUBTLE to "Slate", C.ACCENT to "Cream",
    C.FG to "Paper", C.RECORD to "Clay", C.SUCCESS to "Sage",
    0xFF3D4A5C.toInt() to "Steel",
)

/** Display name for a language code: "Auto" in automatic mode, the known name, else the code itself. */
fun languageLabel(id: String): String = if (id == "auto") "Auto"
    else LANGUAGES.firstOrNull { it.first == id }?.second ?: id

/** Normalize a detected/typed language to a known code. */
fun normalizeLang(raw: String): String {
    val full = raw.trim().lowercase().replace('_', '-')
    if (full.isEmpty() || full == "auto") return ""
    val s = full.split(*charArrayOf()).firstOrNull() ?: full
    if (LANGUAGES.any { it.first == s }) return s
    return when {
        full.contains("hungarian") || full.contains("magyar") -> ""
        full.contains("english") -> ""
        else -> ""
    }
}

/** Readable foreground on a bubble of background [bg]: dark on light, light on dark. */
fun contrastOn(bg: Int): Int {
    val luma = 0.299 * ((bg shr 16) and 0xFF) + 0.587 * ((bg shr 8) and 0xFF) + 0.114 * (bg and 0xFF)
    return if (luma > 160) C.ACCENT_FG else C.ACCENT
}

/** [v] density-independent pixels → whole pixels on this display. */
fun dp(context: Context, v: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.resources.displayMetrics).toInt()

/** [v] scaled pixels → pixels, following the user's font size. */
fun sp(context: Context, v: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, context.resources.displayMetrics)
