/*
 * Tracks a smoothed processing cost and send time for each preview mode (1 or 2), and turns them
 * into a frame interval and status text. Every method works on the same arrays under the instance
 * lock.
 */
package com.gardebex.phonecam

import kotlin.math.max

class PreviewBudget {
    private val costs = DoubleArray(2)
    private val samples = IntArray(2)
    private val pressure = DoubleArray(2)

    @Synchronized
    fun produced(mode: Int, elapsedMs: Double, success: Boolean) {
        val index = mode - 1
        val bounded = if (success) elapsedMs.coerceIn(1.0, 1_000.0) else 500.0
        // This is an exponential average that gives a new sample a weight of 0.2. A first sample
        // of 40 ms sets 40, and a next sample of 90 gives 50. Failed frames count as 500 ms.
        costs[index] = if (samples[index] == 0) bounded else costs[index] * 0.8 + bounded * 0.2
        samples[index] += 1
    }

    @Synchronized
    fun sent(mode: Int, elapsedMs: Double) {
        val index = mode - 1
        pressure[index] = pressure[index] * 0.9 + elapsedMs.coerceIn(0.0, 1_000.0) * 0.1
    }

    @Synchronized
    fun intervalMs(mode: Int, hot: Boolean): Long {
        val fixed = PreviewGeometry.intervalMs(mode == 2, hot)
        // The interval is whichever is larger, the fixed interval or twice the cost, capped at
        // 750. For example, a cost of 80 ms in mode 1, not hot, gives max(125, 160) = 160.
        return max(fixed, (costs[mode - 1] * 2.0).toLong()).coerceAtMost(750)
    }

    @Synchronized
    fun summary(hot: Boolean): String =
        (1..2).joinToString("\n") { mode ->
            val index = mode - 1
            val phase = if (samples[index] < 12) "calibrating ${samples[index]}/12" else "measured"
            "${if (mode == 1) "Multiview" else "Inspection"}: ${1_000 / intervalMs(mode, hot)} fps cap · ${
                costs[index].toInt()
            } ms processing · ${pressure[index].toInt()} ms send · $phase"
        }
}
