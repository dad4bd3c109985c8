/*
 * Records microphone audio into memory and returns it as a WAV byte array. start opens AudioRecord
 * and launches a reader thread that appends PCM chunks to a shared buffer until the running flag
 * drops or five minutes pass. stop and cancel both go through stopInternal, which ends the thread,
 * releases the recorder and snapshots the buffer. stop wraps the snapshot with pcmToWav, while
 * cancel clears the buffer. Appends and snapshots lock on the buffer because the reader thread and
 * the caller both touch it.
 */
package app.cadence.overlay

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Microphone capture as a 16 kHz mono PCM-16 WAV.
 *
 * The PCM is taken from AudioRecord (VOICE_RECOGNITION source) on a background
 * thread and wrapped in a RIFF header. Hard 5-minute cap.
 */
class WavRecorder {
    companion object {
        const val SAMPLE_RATE = 16000
        /**
         * 300,000 ms; at 32000 bytes per second that caps PCM at 9,600,000 bytes.
         */
        const val LIMIT_MS = 5 * 60 * 1000L
    }

    private var record: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Volatile so the reader thread sees the flag cleared by stopInternal, and the caller sees the
     * thread clear it at the limit.
     */
    @Volatile private var running = false
    private val pcm = ByteArrayOutputStream()

    private var startedAt: Long = 0L
    /**
     * Zero while idle, because stopInternal resets startedAt.
     */
    val elapsedMs: Long get() = if (startedAt == 0L) 0 else System.currentTimeMillis() - startedAt

    fun start() {
        // Tears down any earlier session first, so calling start twice does not leave two readers
        // on one buffer.
        stopInternal(keep = false)
        val min = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) error("Microphone is not available")
        val ar = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min * 2)
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            ar.release(); error("Could not open the microphone")
        }
        // Clears PCM kept by an earlier stop, which leaves the buffer full.
        pcm.reset()
        record = ar
        running = true
        startedAt = System.currentTimeMillis()
        ar.startRecording()
        thread = Thread({
            val buf = ByteArray(min)
            while (running) {
                val n = ar.read(buf, 0, buf.size)
                if (n > 0) synchronized(pcm) { pcm.write(buf, 0, n) }
                // Hitting the limit only ends the loop; the recorder stays open and the audio
                // stays buffered until stop or cancel.
                if (elapsedMs >= LIMIT_MS) running = false
            }
        }, "cadence-rec").also { it.start() }
    }

    /** Stop and return a finished WAV file as bytes. */
    fun stop(): ByteArray {
        val data = stopInternal(keep = true)
        return pcmToWav(data)
    }

    fun cancel() { stopInternal(keep = false) }

    private fun stopInternal(keep: Boolean): ByteArray {
        running = false
        // join returns after 800 ms even if the thread has not ended yet.
        try { thread?.join(800) } catch (_: InterruptedException) {}
        thread = null
        try { record?.stop() } catch (_: Exception) {}
        try { record?.release() } catch (_: Exception) {}
        record = null
        startedAt = 0L
        val out = synchronized(pcm) { pcm.toByteArray() }
        if (!keep) pcm.reset()
        return out
    }

    private fun pcmToWav(pcm: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(pcm.size + 44)
        val byteRate = SAMPLE_RATE * 2            // mono, 16-bit
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray())
        // The RIFF size is the file length minus 8: one second gives 32000 PCM bytes, 32036 here,
        // and a 32044-byte file.
        header.putInt(36 + pcm.size)
        header.put("WAVE".toByteArray())
        header.put("fmt ".toByteArray())
        header.putInt(16)                          // PCM fmt chunk size
        header.putShort(1)                         // format: PCM
        header.putShort(1)                         // channels: mono
        header.putInt(SAMPLE_RATE)
        header.putInt(byteRate)
        header.putShort(2)                         // block align
        header.putShort(16)                        // bits per sample
        header.put("data".toByteArray())
        header.putInt(pcm.size)
        out.write(header.array())
        out.write(pcm)
        return out.toByteArray()
    }
}
