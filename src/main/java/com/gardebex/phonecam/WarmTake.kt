/*
 * Holds one take at a time as it moves from IDLE through PREPARING, PREPARED and SCHEDULED to
 * COMMITTED. The expected call order is begin, then markReady, acceptStart and commit; reset
 * returns the machine to IDLE. markReady, commit and reset take a token that must equal the
 * current generation, which callers read after begin. Every method is synchronized on the
 * instance.
 */
package com.gardebex.phonecam

/** Transport state machine for preparing, scheduling and committing a take. */
class WarmTake {

    enum class Phase { IDLE, PREPARING, PREPARED, SCHEDULED, COMMITTED }

    enum class Begin { NEW, DUPLICATE, BUSY }

    enum class Start { FIRST, DUPLICATE, REJECTED }

    /**
     * Incremented by each successful begin and reset, so a token read before a reset no longer
     * matches and its markReady or commit calls fail.
     */
    var generation = 0
        private set
    var owner = ""
        private set
    var take = ""
        private set
    var startAt = 0.0
        private set
    var phase = Phase.IDLE
        private set

    @Synchronized
    fun begin(owner: String, take: String): Begin {
        if (owner.isBlank() || take.isBlank()) return Begin.BUSY
        // A repeat of the same owner and take while the take is in progress returns DUPLICATE and
        // leaves the generation unchanged; once COMMITTED, the repeat falls through to BUSY.
        if (
            this.owner == owner &&
            this.take == take &&
            phase in listOf(Phase.PREPARING, Phase.PREPARED, Phase.SCHEDULED)
        ) {
            return Begin.DUPLICATE
        }
        if (phase != Phase.IDLE) return Begin.BUSY
        this.owner = owner
        this.take = take
        generation += 1
        phase = Phase.PREPARING
        return Begin.NEW
    }

    @Synchronized
    fun markReady(token: Int): Boolean {
        if (token != generation || phase != Phase.PREPARING) return false
        phase = Phase.PREPARED
        return true
    }

    @Synchronized
    fun isPrepared(owner: String, take: String): Boolean =
        this.owner == owner && this.take == take && phase == Phase.PREPARED

    @Synchronized
    fun acceptStart(owner: String, take: String, at: Double, now: Double): Start {
        if (this.owner != owner || this.take != take || !at.isFinite()) return Start.REJECTED
        if (phase == Phase.SCHEDULED || phase == Phase.COMMITTED) {
            // A repeated start counts as a duplicate only when at is exactly equal to the stored
            // startAt.
            return if (at == startAt) Start.DUPLICATE else Start.REJECTED
        }
        // at must lie 300 to 5000 ahead of now, in the units the caller uses; with now = 1000, at
        // = 1250 is rejected and at = 1400 is scheduled.
        if (phase != Phase.PREPARED || at - now < 300.0 || at - now > 5_000.0) {
            return Start.REJECTED
        }
        startAt = at
        phase = Phase.SCHEDULED
        return Start.FIRST
    }

    @Synchronized
    fun commit(token: Int): Boolean {
        if (token != generation || phase != Phase.SCHEDULED) return false
        phase = Phase.COMMITTED
        return true
    }

    @Synchronized
    fun reset(token: Int): Boolean {
        // Reset works from any phase, but only with the current token.
        if (token != generation) return false
        generation += 1
        owner = ""
        take = ""
        startAt = 0.0
        phase = Phase.IDLE
        return true
    }
}
