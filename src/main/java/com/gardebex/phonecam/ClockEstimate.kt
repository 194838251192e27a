/*
 * Estimates the offset between this clock and a remote one from NTP-style four-timestamp
 * exchanges, keeping the lowest-delay sample and judging whether the estimate is recent and
 * precise enough to use.
 */
package com.gardebex.phonecam

class ClockEstimate {

    var offset = 0.0
        private set
    var rtt = Double.POSITIVE_INFINITY
        private set
    var samples = 0
        private set
    private var bestAt = 0.0
    private var updated = 0.0

    fun observe(t1: Double, t2: Double, t3: Double, t4: Double): Boolean {
        if (listOf(t1, t2, t3, t4).any { !it.isFinite() || it < 0 } ||
            t4 < t1 || t3 < t2
        ) return false

        // Round trip minus remote processing time; e.g. t1=0, t2=105, t3=110, t4=20 gives 15, with
        // offset (105+90)/2 = 97.5.
        val nextRtt = (t4 - t1) - (t3 - t2)
        if (nextRtt < 0 || nextRtt > 500) return false

        // A silence over 12 s discards the old best delay and sample count.
        if (t4 - updated > 12_000) {
            rtt = Double.POSITIVE_INFINITY
            samples = 0
        }

        samples = (samples + 1).coerceAtMost(20)
        // Keep the lowest-delay sample, but refresh it once it has grown stale.
        if (nextRtt <= rtt || t4 - bestAt > 6_000) {
            offset = ((t2 - t1) + (t3 - t4)) / 2
            rtt = nextRtt
            bestAt = t4
        }
        updated = t4
        return true
    }

    fun usable(now: Double): Boolean =
        samples >= 3 && rtt <= 150 && now >= updated && now - updated <= 12_000
}
