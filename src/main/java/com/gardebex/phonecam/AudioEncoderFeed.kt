/*
 * Tracks one audio chunk that an encoder takes in pieces: prepare holds the chunk, and consumed
 * moves the offset forward until the whole chunk is used, then clears it.
 */
package com.gardebex.phonecam

internal class AudioEncoderFeed {
    var chunk: Pair<ByteArray, Long>? = null
        private set
    var offset: Int = 0
        private set

    fun prepare(next: Pair<ByteArray, Long>?, stopping: Boolean): Boolean {
        // An unfinished chunk keeps priority, so next is ignored while a chunk is held.
        if (chunk == null) chunk = next
        return chunk != null || stopping
    }

    fun consumed(bytes: Int) {
        val current = checkNotNull(chunk)
        require(bytes > 0 && offset + bytes <= current.first.size)
        offset += bytes
        if (offset == current.first.size) {
            chunk = null
            offset = 0
        }
    }
}
