/*
 * Stand-in for the xAI API (api.x.ai), which can't be reached here. A JDK HTTP server on a free
 * loopback port serving the two calls TranscribeClient makes:
 *  - POST /v1/stt: multipart; the bearer key must be the one the stand-in was started with (401
 *    otherwise); the `file` part is handed to Debian's pocketsphinx (`pocketsphinx_continuous
 *    -infile F`, model package pocketsphinx-en-us) and its words come back as {"text": …}.
 *  - POST /v1/chat/completions: a plain stand-in for the rewrite model (no served package can do
 *    that): the dictation after "Dictation:\n", sentence-cased and ending in a full stop.
 * Point the app at it with the JVM system property TranscribeClient.BASE_PROPERTY = [baseUrl].
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class XaiStub(private val key: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** When false the rewrite model is down and answers 503. */
    @Volatile var rewriteAvailable = true

    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}/v1"

    init {
        // JDK HttpServer matches contexts by path prefix, so any longer path under these two also
        // reaches the handlers, where the real API would not serve it.
        server.createContext("/v1/stt") { ex -> answer(ex) { stt(ex) } }
        server.createContext("/v1/chat/completions") { ex -> answer(ex) { chat(ex) } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** Checks the key, runs [handle] and writes its (status, JSON) reply. */
    private fun answer(ex: HttpExchange, handle: () -> Pair<Int, JSONObject>) {
        val (code, body) = if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") {
            401 to error("Incorrect API key provided.")
        } else handle()
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun stt(ex: HttpExchange): Pair<Int, JSONObject> {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "").orEmpty()
        // ISO-8859-1 maps every byte to one char, so the audio survives the round trip.
        val body = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        val part = body.split("--$boundary").firstOrNull { "name=\"file\"" in it.substringBefore("\r\n\r\n") }
            ?: return 400 to error("No audio file in the request.")
        val audio = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val wav = File.createTempFile("stt", ".wav")
        try {
            wav.writeBytes(audio)
            val proc = ProcessBuilder("pocketsphinx_continuous", "-infile", wav.path)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val heard = proc.inputStream.bufferedReader().readText().trim().replace(Regex("\\s+"), " ")
            if (proc.waitFor() != 0) return 500 to error("The recognizer failed.")
            return 200 to JSONObject().put("text", heard)
        } finally {
            wav.delete()
        }
    }

    private fun chat(ex: HttpExchange): Pair<Int, JSONObject> {
        if (!rewriteAvailable) return 503 to error("The model is overloaded.")
        val messages = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).getJSONArray("messages")
        val user = (0 until messages.length()).map { messages.getJSONObject(it) }
            .last { it.getString("role") == "user" }.getString("content")
        val words = user.substringAfter("Dictation:\n").trim().replaceFirstChar { it.uppercase() }
        val text = if (words.endsWith('.') || words.endsWith('!') || words.endsWith('?')) words else "$words."
        val message = JSONObject().put("role", "assistant").put("content", text)
        // The reply holds only choices[0].message and ignores the requested model, whereas a real
        // chat completions response also carries id, usage and finish_reason.
        return 200 to JSONObject().put("choices", JSONArray().put(JSONObject().put("message", message)))
    }

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))
}
