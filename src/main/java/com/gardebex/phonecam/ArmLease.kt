/*
 * True only when now precedes until and every ack is finite and 0 to 3000 before now; no acks
 * passes.
 */
package com.gardebex.phonecam

object ArmLease {
    fun valid(now: Double, until: Double, ackTimes: DoubleArray): Boolean {
        if (!now.isFinite() || !until.isFinite() || !(now < until)) return false
        return ackTimes.all { t ->
            t.isFinite() && now - t in 0.0..3000.0
        }
    }
}
