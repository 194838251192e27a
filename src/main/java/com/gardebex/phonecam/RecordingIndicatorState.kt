/*
 * Maps peer status to an indicator state and a blink phase.
 */
package com.gardebex.phonecam

/** Pure status-to-presentation mapping for the recording indicator. */
object RecordingIndicatorState {
    enum class State { RECORDING, IDLE, UNKNOWN }

    /**
     * A status 6500 ms or older, negative, or non-finite is UNKNOWN.
     */
    fun peer(actual: Boolean?, statusAgeMs: Double, online: Boolean): State =
        if (!online || actual == null || !statusAgeMs.isFinite() || statusAgeMs < 0 || statusAgeMs >= 6500) State.UNKNOWN
        else if (actual) State.RECORDING else State.IDLE

    /**
     * The dot is on for 0–699 ms, off for 700–1399 ms, and so on.
     */
    fun dotOn(uptimeMs: Long): Boolean = (uptimeMs / 700) % 2 == 0L
}
