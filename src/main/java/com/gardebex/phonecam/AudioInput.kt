/*
 * Captures 48 kHz 16-bit PCM from the camcorder source on a background thread, updating
 * per-channel meter levels and passing each read's bytes to the sink with a microsecond timestamp.
 * start builds the recorder and launches loop. loop runs until running is cleared or a read fails,
 * then stops the recorder and clears running. close clears running, stops the recorder, waits
 * briefly for the thread and releases the recorder. The meters, channel count and sink are
 * volatile so that a value written on one thread is seen on another.
 */
package com.gardebex.phonecam

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/** Audio capture with meter levels. Prefers a stereo capture source
 *  when the hardware offers one; falls back to mono otherwise. */
class AudioInput {
    private var recorder: AudioRecord? = null
    private var thread: Thread? = null
    private val running = AtomicBoolean(false)
    /**
     * Channel count of the current recorder, 2 or 1; it is 0 before the first successful start.
     */
    @Volatile var channels = 0
        private set
    /**
     * Meter levels are in dBFS, clamped to -60..0; rightDb stays at -60 for mono capture.
     */
    @Volatile var leftDb = -60f
        private set
    @Volatile var rightDb = -60f
        private set

    /**
     * Called on the capture thread with a copy of the bytes just read and a timestamp in
     * microseconds from System.nanoTime; close clears it.
     */
    @Volatile var sink: ((ByteArray, Long) -> Unit)? = null

    fun start(): Boolean {
        if (running.get()) return true
        // A recorder left by a capture that ended on an error is released before it is replaced.
        recorder?.release()
        recorder = null
        val stereo = create(AudioFormat.CHANNEL_IN_STEREO)
        val mono = if (stereo == null) create(AudioFormat.CHANNEL_IN_MONO) else null
        recorder = stereo ?: mono ?: return false
        channels = if (stereo != null) 2 else 1
        running.set(true)
        thread = Thread(::loop, "PhoneCamAudio").apply { start() }
        return true
    }

    private fun create(mask: Int): AudioRecord? = try {
        val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, mask, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer is twice the platform minimum but at least 8192 bytes. A recorder that fails
        // to initialize is released, and the null result tells start to try the next channel
        // layout.
        if (min <= 0) null
        else AudioRecord(MediaRecorder.AudioSource.CAMCORDER, SAMPLE_RATE, mask, AudioFormat.ENCODING_PCM_16BIT, max(min * 2, 8192))
            .let { if (it.state == AudioRecord.STATE_INITIALIZED) it else { it.release(); null } }
    } catch (e: Exception) {
        null
    }

    private fun loop() {
        val rec = recorder ?: return
        val buf = ByteArray(1024 * channels * 2) // ~20 ms
        try {
            rec.startRecording()
            while (running.get()) {
                val n = rec.read(buf, 0, buf.size)
                // A negative count is an error code (a dead or invalid recorder): capture ends.
                if (n < 0) break
                if (n > 0) {
                    // Per-channel RMS for the meters (interleaved s16le).
                    var sumL = 0.0
                    var sumR = 0.0
                    var frames = 0
                    val frame = channels * 2
                    var i = 0
                    while (i + frame <= n) {
                        // Each sample is little-endian. The low byte is masked to unsigned and the
                        // high byte gives the sign through toShort; for example, bytes 0x00 and
                        // 0x80 give -32768.
                        val l = ((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xff)).toShort().toDouble()
                        sumL += l * l
                        if (channels == 2) {
                            val r = ((buf[i + 3].toInt() shl 8) or (buf[i + 2].toInt() and 0xff)).toShort().toDouble()
                            sumR += r * r
                        }
                        frames++
                        i += frame
                    }
                    if (frames > 0) {
                        leftDb = db(sqrt(sumL / frames))
                        rightDb = if (channels == 2) db(sqrt(sumR / frames)) else -60f
                    }
                    sink?.invoke(buf.copyOf(n), System.nanoTime() / 1000)
                }
            }
        } catch (_: Exception) {
        } finally {
            try {
                rec.stop()
            } catch (_: Exception) {
            }
            // Capture has ended, so a later start() builds a new recorder.
            running.set(false)
        }
    }

    /**
     * RMS is scaled to the full scale of 32768 and floored at 0.001, which maps to -60 dB; for
     * example, an RMS of 3276.8 gives 0.1, which is -20 dB.
     */
    private fun db(rms: Double): Float =
        (20.0 * log10((rms / 32768.0).coerceAtLeast(0.001))).toFloat().coerceIn(-60f, 0f)

    fun close() {
        running.set(false)
        recorder?.stop()
        // The join waits at most 500 ms, so close returns even if the loop has not yet ended.
        thread?.join(500)
        recorder?.release()
        recorder = null
        sink = null
    }

    companion object {
        const val SAMPLE_RATE = 48_000
    }
}
