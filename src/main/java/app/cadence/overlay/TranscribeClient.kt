/*
 * Sends a recorded WAV to a speech-to-text endpoint as a multipart POST, then can pass the
 * transcript through a chat completion that rewrites it in a chosen style. transcribe is the entry
 * point: it checks the key and clip size, builds the body with buildSttBody, reads the reply with
 * readBody, and turns failed statuses into user-facing messages through sttError and apiMessage.
 * Learned fixes from Prefs are applied before any rewrite. A failure inside refine falls back to
 * the fixed text, while transcription failures throw. Both endpoint URLs are rebuilt from the base
 * property on every access.
 */
package app.cadence.overlay

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Speech -> clean text.
 *
 * 1) xAI Grok Speech to Text turns the WAV into text.
 * 2) Optional Grok 4.5 cleanup shapes the transcript for the requested style.
 *
 * Strict JSON on the wire, outcome branched on the HTTP status, never
 * assuming a shape. A failed cleanup ships the correct text. A failed hear
 * throws.
 */
object TranscribeClient {

    /**
     * text is what the caller should show, either the fixed or the rewritten transcript; raw is
     * the trimmed transcript as the server returned it, before learned fixes.
     */
    data class Result(val text: String, val raw: String)

    /** JVM system property that points the client at another base URL (the stand-in in stubs/). */
    const val BASE_PROPERTY = "cadence.xai.base"
    /**
     * A getter rather than a stored value, so the property is read again on each request; when it
     * is unset, the public xAI endpoint is used.
     */
    private val BASE get() = System.getProperty(BASE_PROPERTY, "https://api.x.ai/v1")
    private val STT get() = "$BASE/stt"
    private val CHAT get() = "$BASE/chat/completions"

    /**
     * Keys are the style names refine recognises. Any other style, apart from verbatim, which
     * skips refine, falls back to the natural prompt.
     */
    private val STYLE = mapOf(
        "natural"  to "Clean into send-ready prose. Keep the speaker's meaning and voice. Apply punctuation and paragraph breaks. Format spoken lists as markdown lists. If they self-correct, keep only the corrected version.",
        "formal"   to "Rewrite as polished professional prose suitable for email. Keep facts. No filler. Do not add a greeting or sign-off unless the speaker included one.",
        "casual"   to "Rewrite as relaxed conversational writing, like a chat message. Keep personality. Light punctuation is fine.",
        "concise"  to "Tighten aggressively. Keep every fact. Cut filler, repetition, and throat-clearing. Short paragraphs.",
    )

    @Throws(Exception::class)
    fun transcribe(prefs: Prefs, wav: ByteArray): Result {
        val key = prefs.apiKey()
        if (key.isEmpty()) error("Add an xAI API key in Rege settings.")
        // At 16 kHz, 16-bit mono, audio runs 32000 bytes per second, so 8000 bytes of PCM plus the
        // 44-byte header (8044 bytes) is a quarter second.
        if (wav.size < WavRecorder.SAMPLE_RATE * 2 / 4 + 44) error("Too short — tap, speak, then tap again.") // ~0.25s floor
        // 10 MiB is 10,485,760 bytes; five minutes of WavRecorder output is 9,600,044 bytes, so
        // clips cut at its limit still pass.
        if (wav.size > 10 * 1024 * 1024) error("Clip is too long. Keep it under five minutes.")
        // The timestamp varies the boundary per request; the same string delimits every part, so
        // it must not appear inside the body.
        val boundary = "----Cadence" + System.currentTimeMillis()
        val body = buildSttBody(boundary, wav, prefs)

        val conn = (URL(STT).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20_000; readTimeout = 180_000   // long audio can take a while
            setRequestProperty("Authorization", "Bearer $key")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            setRequestProperty("User-Agent", "CadenceOverlay/1.0")
            // Fixed-length mode sends Content-Length up front, so the byte count must match
            // exactly what is written below.
            setFixedLengthStreamingMode(body.size)
        }
        conn.outputStream.use { it.write(body) }
        // Reading responseCode completes the exchange; an I/O failure here throws out of
        // transcribe.
        val code = conn.responseCode
        val json = conn.readBody(code)

        // Branch on the status. A non-2xx is never parsed for a "text" field.
        if (code !in 200..299) error(sttError(code, json))

        val obj = JSONObject(json)
        val raw = obj.optString("text", "").trim()
        if (raw.isEmpty()) error("Grok Transcribe returned an empty take.")
        // The detected language is stored only in auto mode, and buildSttBody sends it on the next
        // request.
        val detected = normalizeLang(obj.optString("language", ""))
        if (prefs.language == "auto" && detected.isNotEmpty()) prefs.lastHeard = detected

        // Fixes are applied before the refine check, so verbatim output still gets learned
        // spellings.
        val fixed = Learner.applyFixes(raw, prefs.learnedHints())
        if (!prefs.autoRefine || prefs.style == "verbatim") return Result(fixed, raw)

        // Refine; fall back to the corrected draft rather than losing the take.
        return try {
            // Any exception from refine is swallowed here, including a network error or a reply
            // that is not JSON.
            Result(refine(key, fixed, prefs), raw)
        } catch (_: Exception) {
            Result(fixed, raw)
        }
    }

    @Throws(Exception::class)
    private fun refine(key: String, raw: String, prefs: Prefs): String {
        val style = STYLE[prefs.style] ?: STYLE.getValue("natural")
        // Empty lists become the word None, so the prompt never has a blank slot.
        val names = prefs.keyterms().joinToString(", ").ifEmpty { "None" }
        // Pairs that differ only by letter case are dropped, and at most 24 go into the prompt,
        // each written as left → right.
        val hints = prefs.learnedHints()
            .filter { !it.first.equals(it.second, true) }.take(24)
            .joinToString("; ") { "${it.first} → ${it.second}" }.ifBlank { "None" }
        val system = """
            You turn speech-to-text into writing a person can send.
            $style
            Preserve these proper nouns and spellings exactly: $names
            If the transcript contains a left-hand form, write the right-hand spelling: $hints
            Never add content the speaker did not say. Never wrap in quotes. Return only the cleaned text.
        """.trimIndent()
        // A low temperature keeps the rewrite close to the dictation; max_tokens bounds the length
        // of the reply.
        val payload = JSONObject()
            .put("model", "grok-4.5")
            .put("temperature", 0.2)
            .put("max_tokens", 4000)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", system))
                .put(JSONObject().put("role", "user").put("content", "Dictation:\n$raw")))

        val conn = (URL(CHAT).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 20_000; readTimeout = 60_000
            setRequestProperty("Authorization", "Bearer $key")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "CadenceOverlay/1.0")
        }
        conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        val json = conn.readBody(conn.responseCode)
        // A non-2xx reply is not treated as an error here: the fixed draft is returned instead.
        if (conn.responseCode !in 200..299) return raw
        // Walks choices[0].message.content with opt calls, so a missing step or empty content
        // yields the draft; a body that is not JSON still throws to transcribe.
        return JSONObject(json).optJSONArray("choices")?.optJSONObject(0)
            ?.optJSONObject("message")?.optString("content")?.trim().orEmpty().ifEmpty { raw }
    }

    @Throws(Exception::class)
    private fun buildSttBody(boundary: String, wav: ByteArray, prefs: Prefs): ByteArray {
        val pre = ByteArrayOutputStream()
        // Each text part is a boundary line, a disposition header, a blank line, then the value
        // followed by CRLF.
        fun field(name: String, value: String) {
            pre.write("--$boundary\r\n".toByteArray())
            pre.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
            pre.write(value.toByteArray())
            pre.write("\r\n".toByteArray())
        }
        field("model", "grok-voice-transcribe-2.0")
        // An explicit language wins, then the last detected one. Formatting is
        // only requested when a language is known.
        val lang = when {
            prefs.language.isNotBlank() && prefs.language != "auto" -> prefs.language
            prefs.lastHeard.isNotBlank() -> prefs.lastHeard
            else -> ""
        }
        if (lang.isNotEmpty()) {
            field("format", "true")
            field("language", lang)
        } else {
            field("format", "false")
        }
        field("filler_words", if (prefs.fillerWords) "true" else "false")
        // Sends one keyterm part per term, each cut to 50 characters; an empty list sends none.
        prefs.keyterms().forEach { term -> field("keyterm", term.take(50)) }
        pre.write("--$boundary\r\n".toByteArray())
        pre.write("Content-Disposition: form-data; name=\"file\"; filename=\"speech.wav\"\r\n".toByteArray())
        pre.write("Content-Type: audio/wav\r\n\r\n".toByteArray())
        pre.write(wav)
        // The closing boundary carries two trailing dashes to mark the last part.
        pre.write("\r\n--$boundary--\r\n".toByteArray())
        return pre.toByteArray()
    }

    // Read the body for either a 2xx or an error status.
    private fun HttpURLConnection.readBody(code: Int): String {
        // On an error status the input stream throws, so the error stream is read instead; a null
        // stream or an exception gives an empty string.
        val s = try { if (code in 200..299) inputStream else errorStream } catch (_: Exception) { null }
        return s?.use { it.readBytes() }?.toString(Charsets.UTF_8) ?: ""
    }

    /**
     * Rejected-key and rate-limit statuses get fixed messages; other statuses use the server's own
     * message when apiMessage finds one.
     */
    private fun sttError(code: Int, json: String): String {
        val api = apiMessage(json)
        return when (code) {
            401, 403 -> "The API key was rejected. Check it in Rege settings."
            429 -> "Too many transcriptions. Try again in a moment."
            else -> api.ifBlank { "Grok Transcribe could not read that audio." }
        }
    }

    /** Short server error message, or an empty string. */
    private fun apiMessage(body: String): String = runCatching {
        if (body.isBlank()) return@runCatching ""
        val o = JSONObject(body)
        // Handles both a nested error object with a message and a plain error string, preferring
        // the nested message; a blank or non-JSON body yields an empty string through runCatching.
        val nested = o.optJSONObject("error")?.optString("message").orEmpty()
        val flat = o.optString("error")
        (nested.ifBlank { flat }).trim().take(140)
    }.getOrDefault("")
}
