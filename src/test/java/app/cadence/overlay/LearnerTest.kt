/*
 * Checks both halves of Learner. replacements compares a draft with the user's edit and returns
 * (heard, corrected) pairs, and applyFixes rewrites a draft with such pairs.
 */
package app.cadence.overlay

import org.junit.Assert.assertEquals
import org.junit.Test

class LearnerTest {
    @Test fun equalLengthEditsPairWordByWordSkippingStopWordsAndOneLetterFixes() {
        assertEquals(listOf("grok" to "Groq"), Learner.replacements("ask grok now", "ask Groq now."))
        // "the" to "this" is dropped as a stop-word change.
        assertEquals(emptyList<Pair<String, String>>(), Learner.replacements("I saw the dog", "I saw this dog"))
        // "b" to "c" is dropped as a one-letter change.
        assertEquals(emptyList<Pair<String, String>>(), Learner.replacements("plan a b", "plan a c"))
        // A cleared field or a rewrite many times longer is no in-place correction.
        assertEquals(emptyList<Pair<String, String>>(), Learner.replacements("send the draft to anna", "x"))
    }

    @Test fun insertedNameLikeWordsMapToThemselves() {
        // "Bob" matches "bob" apart from case and yields no pair, while the added "Smith" maps to
        // itself.
        assertEquals(listOf("Smith" to "Smith"), Learner.replacements("send it to bob", "send it to Bob Smith"))
    }

    @Test fun pairsAreDeduplicatedByTargetAndCappedAtSix() {
        // Both occurrences have the same target, so only one pair is kept.
        assertEquals(listOf("grok" to "Groq"), Learner.replacements("grok and grok", "Groq and Groq"))
        val before = "aa bb cc dd ee ff gg hh"
        val after = "Aa Bb Cc Dd Ee Ff Gg Hh"
        // Eight word pairs differ, but only six are returned.
        assertEquals(6, Learner.replacements(before, after).size)
    }

    @Test fun fixesApplyOnWordBoundariesLongestFirst() {
        val pairs = listOf("claude" to "Claude", "chat" to "Chat", "chat gpt" to "ChatGPT")
        // "chat gpt" is matched before "chat", and "claudex" is left alone because "claude" has to
        // end at a word boundary.
        assertEquals("Claude's claudex, ChatGPT and Chat", Learner.applyFixes("claude's claudex, chat gpt and chat", pairs))
        // The corrected form is written as it is, not read as a group reference.
        assertEquals("pay US$5 now", Learner.applyFixes("pay usd now", listOf("usd" to "US$5")))
    }
}
