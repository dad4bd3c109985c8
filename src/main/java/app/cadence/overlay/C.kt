package app.cadence.overlay

// ── Design tokens.
object C {
    /**
     * ARGB colours. Literals from 0x80000000 upward are Longs in Kotlin, so toInt() keeps them Int
     * constants.
     */
    const val ACCENT = 0xFFE8E2D6.toInt()        // warm off-white
    const val ACCENT_FG = 0xFF0C0C0E.toInt()     // near-black
    const val BG = 0xFF0C0C0E.toInt()
    const val PAPER = 0xFFF6F0E4.toInt()
    const val CARD = 0xFFFFFBF5.toInt()
    const val INK = 0xFF1C1915.toInt()
    const val SUCCESS = 0xFF8AA58B.toInt()
    const val RECORD = 0xFFC45C4A.toInt()

    // Chrome
    const val ELEVATED = 0xFF141417.toInt()
    const val SUBTLE = 0xFF1C1C21.toInt()
    const val FG = 0xFFF4F1EA.toInt()
    const val MUTED = 0xFF9A9690.toInt()
    /**
     * Alpha 0x1A (26/255, about 10%) over FG's RGB. It is below 0x80000000, so it is already an
     * Int.
     */
    const val BORDER = 0x1AF4F1EA               // very faint
    const val RULE = 0x1A1C1915.toInt()          // faint rules
    const val INK_MUTED = 0xFF7A736A.toInt()     // muted text
    const val INK_FAINT = 0xFFA39B90.toInt()     // faint text / corner labels
    const val SUBTLE_FG = 0xFF6E6B66.toInt()     // fg on SUBTLE pills
}
