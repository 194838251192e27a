/*
 * Serves camera preview frames over TCP by copying a surface into a bitmap with PixelCopy,
 * compressing it to JPEG and sending the bytes after a 4-byte length. An acceptor thread hands
 * each connection to a bounded client pool, where the first byte picks an identity reply (3), one
 * frame (1, 2) or a paced stream (4, 5); 2 and 5 select inspect mode. Frame requests go through
 * profiles, which may return cached bytes, a ticket that makes this caller start a producer, or
 * neither, in which case the caller waits. Budget records produce and send times and supplies the
 * pacing interval, and the thermal flag feeds geometry and pacing. close stops every executor and
 * leaves the copy thread to the last outstanding PixelCopy callback.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.PixelCopy
import android.view.Surface
import android.view.TextureView
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * canPreview, bufferSize and sourceSurface are called again for each frame, so a changed surface
 * or buffer size takes effect on the next request.
 */
class FrameServer(
    private val texture: TextureView,
    private val identity: () -> String,
    private val canPreview: () -> Boolean,
    private val bufferSize: () -> Size?,
    private val sourceSurface: () -> Surface?
) {
    /**
     * Kept so close can close it, which makes the blocked accept in the acceptor thread throw.
     */
    @Volatile private var server: ServerSocket? = null
    private val running = AtomicBoolean(false)
    private val activeCopies = AtomicInteger(0)
    /**
     * Lets close shut every open connection; each serve call removes its own socket in its finally
     * block.
     */
    private val activeSockets = ConcurrentHashMap.newKeySet<Socket>()
    private val acceptor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Six threads plus a queue of six admit at most twelve connections at once; the thirteenth is
     * rejected and closed in start.
     */
    private val clients = ThreadPoolExecutor(
        6, 6, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(6)
    )
    private val producers: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * PixelCopy callbacks run on this thread. It is quit by close or by the last callback,
     * whichever sees no copies in flight after running is false.
     */
    private val copyWorker = HandlerThread("PhoneCamPreviewCopy").apply { start() }
    private val copyHandler = Handler(copyWorker.looper)
    private val profiles = PreviewProfiles()
    private val budget = PreviewBudget()
    /**
     * Removing cancelled guards keeps the queue from filling with one cancelled task per sent
     * frame.
     */
    private val deadlines = ScheduledThreadPoolExecutor(1).apply { removeOnCancelPolicy = true }
    private val power = texture.context.getSystemService(Context.POWER_SERVICE) as PowerManager

    /**
     * Read fresh on each access: true only on API 29 and later when the thermal status is moderate
     * or worse.
     */
    private val hot: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            power.currentThermalStatus >= PowerManager.THERMAL_STATUS_MODERATE

    fun performanceSummary() = budget.summary(hot)

    fun start() {
        // A second start while already running does nothing.
        if (!running.compareAndSet(false, true)) return
        acceptor.execute {
            try {
                ServerSocket(PORT).use { open ->
                    server = open
                    while (running.get()) {
                        // When close closes the server socket, accept throws, the loop ends
                        // through the IOException catch, and nothing is logged because running is
                        // already false.
                        val socket = open.accept()
                        activeSockets.add(socket)
                        try {
                            clients.execute { serve(socket) }
                        } catch (_: RejectedExecutionException) {
                            activeSockets.remove(socket)
                            socket.close()
                        }
                    }
                }
            } catch (e: IOException) {
                if (running.get()) Log.w("PhoneCam", "Preview server unavailable", e)
            }
        }
    }

    private fun serve(socket: Socket) {
        socket.use {
            try {
                // Bounds the wait for the operation byte; streaming later clears it.
                socket.soTimeout = 1500
                val input = DataInputStream(socket.getInputStream())
                val output = DataOutputStream(socket.getOutputStream())
                // Any byte other than 1 to 5 writes nothing, and the socket is closed on return.
                val operation = input.readUnsignedByte()
                if (operation == 3) {
                    val bytes = identity().toByteArray(Charsets.UTF_8)
                    output.writeInt(bytes.size)
                    output.write(bytes)
                    output.flush()
                    return
                }

                val inspect = operation == 2 || operation == 5
                val mode = if (inspect) 2 else 1
                when (operation) {
                    1, 2 -> serveLegacy(mode, inspect, output, socket)
                    4, 5 -> serveStream(mode, inspect, output, socket)
                }
            } catch (_: Exception) {
            } finally {
                activeSockets.remove(socket)
            }
        }
    }

    private fun serveLegacy(
        mode: Int,
        inspect: Boolean,
        output: DataOutputStream,
        socket: Socket
    ) {
        // The guard closes the socket after 1500 ms, which bounds both the frame wait and the
        // write. If deadlines has been shut down, no reply is sent.
        val guard = try {
            deadlines.schedule({ try { socket.close() } catch (_: Exception) {} }, 1500, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) { return }
        try {
            // With no frame, nothing is written and the client sees the connection close.
            val bytes = nextFrame(mode, inspect) ?: return
            output.writeInt(bytes.size)
            output.write(bytes)
            output.flush()
        } finally {
            guard.cancel(false)
        }
    }

    private fun serveStream(
        mode: Int,
        inspect: Boolean,
        output: DataOutputStream,
        socket: Socket
    ) {
        // No read timeout while streaming: only each write is bounded, by the 500 ms guard below.
        socket.soTimeout = 0
        // The loop also ends when a guard closes the socket mid-write: the write throws, and serve
        // catches it.
        while (running.get() && !socket.isClosed) {
            val started = SystemClock.elapsedRealtime()
            val bytes = nextFrame(mode, inspect)
            if (bytes != null) {
                val sendStarted = SystemClock.elapsedRealtime()
                val guard = deadlines.schedule(
                    { try { socket.close() } catch (_: Exception) {} },
                    500,
                    TimeUnit.MILLISECONDS
                )
                try {
                    output.writeInt(bytes.size)
                    output.write(bytes)
                    output.flush()
                } finally {
                    guard.cancel(false)
                    // This runs in finally, so the send time is recorded even when the write
                    // failed.
                    budget.sent(mode, (SystemClock.elapsedRealtime() - sendStarted).toDouble())
                }
            }
            val interval = budget.intervalMs(mode, hot)
            // For example, with a 100 ms interval, a 30 ms frame leads to a 70 ms sleep. A 120 ms
            // frame gives -20, which is raised to the 8 ms floor.
            val remaining = interval - (SystemClock.elapsedRealtime() - started)
            try {
                Thread.sleep(remaining.coerceAtLeast(8))
            } catch (_: InterruptedException) {
                // clients.shutdownNow in close interrupts this sleep. The flag is restored and the
                // stream ends.
                Thread.currentThread().interrupt()
                return
            }
        }
    }

    private fun nextFrame(mode: Int, inspect: Boolean): ByteArray? {
        if (!canPreview()) return null
        // Read once so the fitted size, the key and the interval for this frame all use the same
        // thermal state.
        val hotForFrame = hot
        val source = bufferSize() ?: return null
        val surface = sourceSurface() ?: return null
        if (source.width <= 0 || source.height <= 0 || !texture.isAvailable) return null

        val size = PreviewGeometry.fit(source.width, source.height, inspect, hotForFrame)
        // Everything that shapes the output bitmap goes into the key given to profiles and to
        // produce.
        val key = SourceKey(
            surface,
            source.width,
            source.height,
            size.width,
            size.height,
            hotForFrame
        )
        val request = profiles.acquire(
            mode,
            key,
            SystemClock.elapsedRealtimeNanos(),
            budget.intervalMs(mode, hotForFrame) * 1_000_000
        )
        request.ticket?.let { ticket ->
            try {
                producers.execute { produce(ticket, key, inspect) }
            } catch (_: RejectedExecutionException) {
                // After the producers pool has shut down, the ticket is still finished, with no
                // bytes.
                profiles.finish(ticket, null, SystemClock.elapsedRealtimeNanos())
            }
        }
        request.bytes?.let { return it }
        // The caller waits up to 750 ms for this key's frame.
        return profiles.await(mode, key, 750)
    }

    private fun produce(ticket: PreviewProfiles.Ticket, key: SourceKey, inspect: Boolean) {
        if (!running.get()) {
            profiles.finish(ticket, null, SystemClock.elapsedRealtimeNanos())
            return
        }
        // The bitmap has the fitted target size, so PixelCopy scales the surface into it.
        val frame = Bitmap.createBitmap(key.width, key.height, Bitmap.Config.ARGB_8888)
        val latch = CountDownLatch(1)
        // 0 = pending, 1 = copied, 2 = copy failed, 3 = timed out (callback cleans up)
        val copyState = AtomicInteger(0)
        // Counts copies whose callback has not yet run; this decides who may quit copyWorker.
        activeCopies.incrementAndGet()
        try {
            // The callback and the waiting thread race to move copyState from 0. If the callback
            // wins, it wakes the waiter. If the waiter has already set 3, the callback recycles
            // the bitmap and finishes the ticket itself.
            PixelCopy.request(key.surface, frame, { result ->
                if (copyState.compareAndSet(0, if (result == PixelCopy.SUCCESS) 1 else 2)) {
                    latch.countDown()
                } else {
                    frame.recycle()
                    profiles.finish(ticket, null, SystemClock.elapsedRealtimeNanos())
                }
                if (activeCopies.decrementAndGet() == 0 && !running.get()) copyWorker.quitSafely()
            }, copyHandler)
        } catch (_: Exception) {
            budget.produced(
                ticket.mode,
                (SystemClock.elapsedRealtimeNanos() - ticket.startedNanos) / 1_000_000.0,
                false
            )
            activeCopies.decrementAndGet()
            frame.recycle()
            profiles.finish(ticket, null, SystemClock.elapsedRealtimeNanos())
            if (!running.get() && activeCopies.get() == 0) copyWorker.quitSafely()
            return
        }
        try {
            // Waits 700 ms, just under the 750 ms await in nextFrame. After an interrupt, it goes
            // on to the state check.
            latch.await(700, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        // On a timeout, the bitmap and ticket pass to the callback, and only the 700 ms is
        // recorded here.
        if (copyState.compareAndSet(0, 3)) {
            budget.produced(ticket.mode, 700.0, false)
            return
        }
        // JPEG quality is 80 for inspect and 54 otherwise. Success is reported only when compress
        // returned true.
        if (copyState.get() == 1 && running.get()) {
            try {
                val bytes = ByteArrayOutputStream()
                    .use { buffer ->
                        if (frame.compress(
                                Bitmap.CompressFormat.JPEG,
                                if (inspect) 80 else 54,
                                buffer
                            )
                        ) buffer.toByteArray() else null
                    }
                val completed = SystemClock.elapsedRealtimeNanos()
                budget.produced(ticket.mode, (completed - ticket.startedNanos) / 1_000_000.0, bytes != null)
                profiles.finish(ticket, bytes, completed)
            } catch (_: Exception) {
                budget.produced(
                    ticket.mode,
                    (SystemClock.elapsedRealtimeNanos() - ticket.startedNanos) / 1_000_000.0,
                    false
                )
                profiles.finish(ticket, null, SystemClock.elapsedRealtimeNanos())
            } finally {
                frame.recycle()
            }
            return
        }
        // A failed copy, or a copy that finished after close, is recorded as a failure and
        // finished with no bytes.
        budget.produced(
            ticket.mode,
            (SystemClock.elapsedRealtimeNanos() - ticket.startedNanos) / 1_000_000.0,
            false
        )
        frame.recycle()
        profiles.finish(ticket, null, SystemClock.elapsedRealtimeNanos())
    }

    fun close() {
        // getAndSet lets only the first close run the shutdown.
        if (!running.getAndSet(false)) return
        profiles.close()
        server?.close()
        activeSockets.forEach { socket ->
            try { socket.close() } catch (_: Exception) {}
        }
        activeSockets.clear()
        acceptor.shutdownNow()
        // shutdownNow interrupts client threads, which ends any serveStream sleep.
        clients.shutdownNow()
        producers.shutdownNow()
        deadlines.shutdownNow()
        // If copies are still pending, the last callback quits the thread instead.
        if (activeCopies.get() == 0) copyWorker.quitSafely()
    }

    private data class SourceKey(
        val surface: Surface,
        val sourceWidth: Int,
        val sourceHeight: Int,
        val width: Int,
        val height: Int,
        val hot: Boolean
    )

    companion object {
        const val PORT = 45455
    }
}
