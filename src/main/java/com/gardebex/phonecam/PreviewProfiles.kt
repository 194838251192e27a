/*
 * Caches the latest preview bytes for each mode and lets only one producer per mode run at a time.
 * A caller gets cached bytes or a Ticket from acquire; a ticket holder produces the bytes and
 * hands them to finish, while other callers can await them. Generations are bumped on a key
 * change, on each new ticket and on close. A ticket whose slot has moved on therefore finishes
 * without storing anything.
 */
package com.gardebex.phonecam

import kotlin.math.max

class PreviewProfiles {
    private class Slot {
        var key: Any? = null
        var bytes: ByteArray? = null
        var at = 0L
        var flight: Ticket? = null
        var generation = 0L
    }
    class Ticket(val mode: Int, val generation: Long, val key: Any, val startedNanos: Long)
    class Request(val bytes: ByteArray?, val ticket: Ticket?)

    private val lock = Object()
    private val slots = Array(2) { Slot() }
    private var closed = false

    fun acquire(mode: Int, key: Any, nowNanos: Long, intervalNanos: Long): Request = synchronized(lock) {
        require(mode in 1..2 && intervalNanos > 0)
        if (closed) return Request(null, null)
        val slot = slots[mode - 1]
        // A new key drops the cached bytes. A flight still running for the old key stays in place
        // and blocks new tickets until it finishes, but its result is then rejected.
        if (slot.key != key) {
            slot.key = key
            slot.generation += 1
            slot.bytes = null
        }
        val fresh = slot.bytes
        // Cached bytes serve callers only within intervalNanos of when their producer started; a
        // clock reading earlier than that start counts as stale.
        if (fresh != null && nowNanos >= slot.at && nowNanos - slot.at < intervalNanos) return Request(fresh, null)
        if (slot.flight != null) return Request(null, null)
        slot.generation += 1
        return Request(null, Ticket(mode, slot.generation, key, nowNanos).also { slot.flight = it })
    }

    fun finish(ticket: Ticket, bytes: ByteArray?, nowNanos: Long): Boolean = synchronized(lock) {
        val slot = slots[ticket.mode - 1]
        var stored = false
        if (slot.flight === ticket) {
            slot.flight = null
            stored = !closed && slot.generation == ticket.generation && slot.key == ticket.key &&
                bytes?.isNotEmpty() == true
            if (stored) {
                slot.bytes = bytes
                slot.at = ticket.startedNanos
            }
            lock.notifyAll()
        }
        stored
    }

    // Waits up to timeoutMs for an in-flight producer of the same key to finish.
    @Throws(InterruptedException::class)
    fun await(mode: Int, key: Any, timeoutMs: Long): ByteArray? = synchronized(lock) {
        val slot = slots[mode - 1]
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (!closed && slot.key == key && slot.flight != null) {
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0) break
            // The wait is rounded to whole milliseconds with a minimum of 1, so a remainder under
            // a millisecond never becomes wait(0), which would block until notified.
            lock.wait(max(remaining / 1_000_000, 1L))
        }
        if (!closed && slot.key == key && slot.flight == null) slot.bytes else null
    }

    fun close() = synchronized(lock) {
        closed = true
        slots.forEach { slot ->
            slot.generation += 1
            slot.bytes = null
        }
        lock.notifyAll()
    }
}
