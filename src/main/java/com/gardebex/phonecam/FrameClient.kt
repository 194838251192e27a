/*
 * Pulls encoded preview frames from the frame server over TCP on one background thread, decodes
 * them to bitmaps and passes each to onFrame with a preview angle. Each connection sends a
 * one-byte request: a stream that is read until the inspect flag changes, or a single frame
 * followed by a reconnect. If two attempts fail before any streamed frame arrives, it switches to
 * single-frame requests for 30 seconds. start begins the loop, and close ends it.
 */
package com.gardebex.phonecam

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class FrameClient(
    private val host: String,
    private val onFrame: (Bitmap, Int) -> Unit,
    private val onStatus: (String) -> Unit,
) {

    private val running = AtomicBoolean(false)
    private val worker = Executors.newSingleThreadExecutor()

    @Volatile
    var rotationDegrees: Int = 0

    @Volatile
    var inspect: Boolean = false

    /**
     * Null until a streamed frame arrives or two attempts fail first; false selects single-frame
     * requests until legacyUntilMs.
     */
    private var streamCapable: Boolean? = null
    private var streamFailures = 0
    private var legacyUntilMs = 0L
    private var lastStatus = ""

    /**
     * Forwards a status only when it differs from the last one, so LIVE is not repeated for every
     * frame.
     */
    private fun status(value: String) {
        if (lastStatus == value) return
        lastStatus = value
        onStatus(value)
    }

    fun start() {
        // Repeat calls while running are ignored.
        if (!running.compareAndSet(false, true)) return
        worker.execute {
            while (running.get()) {
                try {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(host, FrameServer.PORT), 800)
                        // A stalled server then throws, dropping the connection into the retry
                        // path.
                        socket.soTimeout = 1500
                        // Snapshot of the flag, so a later change can end the stream and reconnect
                        // with the new request code.
                        val wantsInspect = inspect
                        val now = SystemClock.elapsedRealtime()
                        // Fall back to single-frame requests while streaming is known to fail.
                        val useStream = streamCapable != false ||
                            now >= legacyUntilMs
                        val output = DataOutputStream(socket.getOutputStream())
                        // 4 or 5 request a stream, 1 or 2 a single frame; the second of each pair
                        // is used when inspecting.
                        output.writeByte(
                            if (useStream) {
                                if (wantsInspect) {
                                    5
                                } else {
                                    4
                                }
                            } else if (wantsInspect) {
                                2
                            } else {
                                1
                            }
                        )
                        output.flush()
                        val input = DataInputStream(socket.getInputStream())
                        var streamShown = false
                        while (running.get()) {
                            val length = input.readInt()
                            // Rejects empty or oversized length prefixes before allocating; the
                            // exception leads to a retry.
                            if (length !in 1..2_000_000) {
                                throw IOException("Invalid preview frame")
                            }
                            val bytes = ByteArray(length)
                            input.readFully(bytes)
                            showFrame(bytes)
                            streamShown = true
                            if (useStream) {
                                streamCapable = true
                                streamFailures = 0
                            }
                            // Single-frame mode reconnects after each frame.
                            if (!useStream || inspect != wantsInspect) break
                        }
                        if (useStream && streamShown) {
                            streamCapable = true
                        }
                    }
                } catch (error: Exception) {
                    // Failures count toward the fallback only while streaming support is
                    // undecided.
                    if (streamCapable == null) {
                        streamFailures++
                        if (streamFailures >= 2) {
                            streamCapable = false
                            legacyUntilMs = SystemClock.elapsedRealtime() +
                                30_000L
                        }
                    }
                    status("PREVIEW RETRY · ${error.javaClass.simpleName}")
                    try {
                        // Brief pause before reconnecting; an interrupt from shutdownNow ends the
                        // worker.
                        Thread.sleep(120)
                    } catch (_: InterruptedException) {
                        return@execute
                    }
                }
            }
        }
    }

    private fun showFrame(bytes: ByteArray) {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (bitmap == null) {
            status("DECODE ERROR")
            return
        }
        onFrame(bitmap, PreviewOrientation.angle(rotationDegrees))
        status("LIVE")
    }

    fun close() {
        running.set(false)
        worker.shutdownNow()
    }
}
