/*
 * Decides, per id, whether an incoming status snapshot is newer than the last accepted one, so
 * stale or replayed snapshots can be dropped. acceptSnapshot checks that the session is a
 * UUID-shaped string and the sequence a whole number within range, then hands off to accept.
 * Entries are keyed by id and capped at 64; each entry remembers up to 16 retired sessions.
 * Snapshots without session and sequence are ordered by sent time, and only until the id has seen
 * a session.
 */
package com.gardebex.phonecam

import kotlin.math.floor

internal class StatusOrder {
  private val entries = linkedMapOf<String, Entry>()
  private data class Entry(
    var session: String = "",
    var sequence: Long = -1L,
    var sentMs: Long = 0L,
    var lastAcceptedMs: Long = 0L,
    val retired: MutableSet<String> = linkedSetOf()
  )

  /**
   * Dropping the entry also drops its retired sessions, so a retired session can be accepted again
   * afterwards.
   */
  fun forget(id: String) { entries.remove(id) }

  fun acceptSnapshot(
    id: String,
    hasSession: Boolean,
    session: Any?,
    hasSequence: Boolean,
    sequence: Any?,
    sentMs: Long,
    nowMs: Long = System.nanoTime() / 1_000_000
  ): Boolean {
    // With neither field present, the snapshot takes the empty-session path of accept.
    if (!hasSession && !hasSequence) return accept(id, "", -1L, sentMs, nowMs)
    // Only one of the two fields present, or a non-UUID session, is rejected outright.
    if (!hasSession || !hasSequence || session !is String || !UUID_PATTERN.matches(session)) return false
    // Floats and doubles count only when finite and whole, so 3.0 becomes 3 and 3.5 rejects; other
    // types or values outside 0..MAX_SEQUENCE reject.
    val exactSequence = when (sequence) {
      is Byte -> sequence.toLong()
      is Short -> sequence.toLong()
      is Int -> sequence.toLong()
      is Long -> sequence
      is Float -> sequence.exactSequence()
      is Double -> sequence.exactSequence()
      else -> null
    }?.takeIf { it in 0L..MAX_SEQUENCE } ?: return false
    // Lowercasing makes sessions that differ only in hex letter case compare equal.
    return accept(id, session.lowercase(), exactSequence, sentMs, nowMs)
  }

  fun accept(
    id: String,
    session: String,
    sequence: Long,
    sentMs: Long,
    nowMs: Long = System.nanoTime() / 1_000_000
  ): Boolean {
    // linkedMapOf keeps insertion order, so the earliest inserted id is evicted; updating an
    // existing id does not move it.
    if (!entries.containsKey(id) && entries.size >= 64) entries.remove(entries.keys.first())
    val entry = entries.getOrPut(id) { Entry() }
    if (session.isNotEmpty() && sequence >= 0L) {
      if (session in entry.retired) return false
      // Within one session the sequence must strictly increase: after 5, both 5 and 4 reject and 6
      // is accepted.
      if (entry.session == session && sequence <= entry.sequence) return false
      if (entry.session != session) {
        if (entry.session.isNotEmpty()) entry.retired += entry.session
        // Only the 16 most recently retired sessions are kept, so an older one could be accepted
        // again.
        while (entry.retired.size > 16) entry.retired -= entry.retired.first()
        entry.session = session
      }
      entry.sequence = sequence
      entry.sentMs = sentMs
      entry.lastAcceptedMs = nowMs
      return true
    }
    // Once an id has a session, unsessioned snapshots are rejected.
    if (entry.session.isNotEmpty()) return false
    // An older sentMs rejects only within 6.5 s of the last acceptance: after sentMs 1000 is
    // accepted at now 0, sentMs 900 rejects at now 6000 but passes at 7000; sentMs of 0 or less
    // skips this check.
    if (sentMs > 0 && sentMs < entry.sentMs && nowMs - entry.lastAcceptedMs < 6_500L) return false
    if (sentMs > 0) entry.sentMs = sentMs
    entry.lastAcceptedMs = nowMs
    return true
  }

  private fun Float.exactSequence() = toDouble().exactSequence()

  private fun Double.exactSequence() = takeIf { isFinite() && it >= 0.0 && it <= MAX_SEQUENCE.toDouble() && it == floor(it) }
    ?.toLong()

  private companion object {
    const val MAX_SEQUENCE = 9_007_199_254_740_991L
    val UUID_PATTERN =
      Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
  }
}
