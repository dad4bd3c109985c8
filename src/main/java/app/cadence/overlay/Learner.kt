package app.cadence.overlay

/**
 * Turning your corrections into durable learning.
 *
 * When you edit what Rege inserted, the changed text diffed word-by-word yields
 * replacement pairs — your spelling of a name beats the one heard, with no model
 * call. Unmapped words are left alone. [applyFixes] applies the pairs as a
 * deterministic, word-boundary replacement pass.
 */
object Learner {

    /** Diff [before] (what Rege inserted) against [after] (the field after the user's
     *  correction). Returns (wrong, right) pairs worth learning; empty when the edit
     *  isn't a small in-place correction (rewrites, clears). */
    fun replacements(before: String, after: String): List<Pair<String, String>> {
        if (before == after) return emptyList()
        // Not an in-place edit: ignore changes that are much longer than before or
        // when the field was cleared.
        if (after.length > before.length * 3 || after.length < (before.length / 4).coerceAtLeast(1)) return emptyList()

        val a = tokens(before)
        val b = tokens(after)
        if (a.isEmpty() || b.isEmpty()) return emptyList()

        val pairs = mutableListOf<Pair<String, String>>()
        // Equal token counts are compared position by position.
        if (a.size == b.size) {
            for (i in a.indices) {
                if (a[i] != b[i] && worth(a[i], b[i])) pairs.add(a[i] to b[i])
            }
        } else {
            // Length changed: look for added capitalised/name-like tokens — the
            // common "fix inserted into the middle" case where alignment shifted.
            val aSet = a.map { it.lowercase() }.toSet()
            for (t in b) {
                // Added name-like tokens are recorded as mapping to themselves.
                if (t.lowercase() !in aSet && nameLike(t)) pairs.add(t to t)
            }
        }
        // De-dup keeping first-seen (document order).
        val seen = HashSet<String>()
        // One pair per corrected form, compared case-insensitively. At most 6 pairs per edit.
        return pairs.filter { seen.add(it.second.lowercase()) }.take(6)
    }

    /** Deterministic pass: swap known misspellings → preferred for whole matches,
     *  case-insensitively. */
    fun applyFixes(text: String, pairs: List<Pair<String, String>>): String {
        var out = text
        // Longest wrong-forms first so "chat gpt" fixes before "chat".
        for ((wrong, right) in pairs.sortedByDescending { it.first.length }) {
            if (wrong == right) continue
            // Word-boundary on letters only, so "claude" fixes inside "claude's"
            // and stops at "claudex"/"underclaude".
            val pattern = Regex("""(?<!\p{L})${Regex.escape(wrong)}(?!\p{L})""", RegexOption.IGNORE_CASE)
            out = pattern.replace(out, Regex.escapeReplacement(right))
        }
        return out
    }

    private fun tokens(s: String): List<String> =
        s.trim().split(Regex("\\s+")).map { it.trim().trim(',', '.', '!', '?', ':', ';', '"', '\'', '(', ')', '[', ']', '“', '”') }
            .filter { it.isNotEmpty() }

    private fun worth(from: String, to: String): Boolean {
        // One-character corrections are never learned.
        if (to.length < 2) return false
        if (from == to) return false // unchanged
        val common = to.lowercase() in STOP
        if (common && !nameLike(to)) return false // don't learn "the"->"a"
        // Case-only changes count; otherwise a name-like target or a source word of 2+ chars.
        return from.equals(to, ignoreCase = true) || nameLike(to) || from.length >= 2
    }

    private fun nameLike(w: String): Boolean {
        if (w.length < 2) return false
        val capital = w.any { it.isUpperCase() } // CamelCase, Groq, Llama
        val digits = w.any { it.isDigit() }   // Llama-3.2, x86
        // Any word of 5 or more characters counts, even all lowercase.
        val codeish = '-' in w || '.' in w || w.length >= 5
        return capital || digits || codeish
    }

    /**
     * Entries are lowercase and matched against the lowercased target.
     */
    private val STOP: Set<String> = setOf(
        "the", "a", "an", "and", "or", "to", "of", "in", "is", "it", "for", "on", "with",
        "as", "at", "by", "from", "that", "this", "be", "are", "was", "were", "i", "you",
        "we", "they", "he", "she", "my", "your", "our", "me", "not", "but", "if", "so",
        "do", "did", "have", "has", "had", "will", "would", "can", "just", "about", "into",
        "then", "than", "too", "very", "a", "az", "és", "hogy", "van", "egy", "de", "nem",
        "el", "ki", "fel", "le", "be", "ki", "meg", "át", "rá", "ő", "ők", "én", "te",
        "mi", "ti", "is", "csak", "már", "még", "kell", "lehet", "volt", "lesz",
    )
}
