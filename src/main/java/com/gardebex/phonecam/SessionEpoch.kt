package com.gardebex.phonecam

/** Generation counter; a token is current only for the latest generation and the same object. */
class SessionEpoch {
    private var generation = 0

    fun next(): Int {
        generation += 1
        return generation
    }

    /**
     * Uses identity, not equality; any later next() makes every earlier token stale.
     */
    fun current(token: Int, expected: Any, actual: Any?): Boolean = token == generation && expected === actual
}
