/*
 * Serializes camera opening. begin hands out a new token only when no open is pending, no device
 * is bound and the gate is not closed. accept binds a device to the latest token. fail and close
 * unbind the device and raise the generation, so callbacks carrying an older token are rejected.
 * Every method is synchronized on the gate.
 */
package com.gardebex.phonecam

internal class CameraOpenGate {
    private var generation = 0
    private var opening = false
    private var device: Any? = null
    private var closed = false

    @Synchronized
    fun begin(): Int? {
        if (closed || opening || device != null) return null
        opening = true
        return ++generation
    }

    @Synchronized
    fun accept(
        token: Int,
        value: Any,
    ): Boolean {
        if (closed || token != generation || !opening || device != null) return false
        opening = false
        device = value
        return true
    }

    @Synchronized
    fun fail(
        token: Int,
        value: Any?,
    ): Boolean {
        // fail matches either the bound device or, before any device is bound, an open that is
        // still pending.
        if (closed || token != generation || (device != null && device !== value) || device == null && !opening) return false
        opening = false
        device = null
        generation++
        return true
    }

    @Synchronized
    fun close(): Boolean {
        val pending = opening
        closed = true
        opening = false
        device = null
        generation++
        return pending
    }

    @Synchronized
    fun isClosed() = closed
}
