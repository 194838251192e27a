/*
 * Holds three timeline fields that must appear together. read() returns null when no field is
 * present, throws when some are missing or not strings or a value fails validation, and otherwise
 * builds the record. create() makes a new record with the current UTC second and a 30/1 rate, and
 * put() writes the fields back into a JSON body.
 */
package com.gardebex.phonecam

import org.json.JSONObject

/** All-or-nothing immutable timeline metadata. */
data class SharedTakeMetadata(
    val createdAt: String,
    val referenceCameraId: String,
    val timelineFPS: String
) {
    /**
     * Mutates the given body and returns that same object.
     */
    fun put(body: JSONObject): JSONObject =
        body.put("createdAt", createdAt)
            .put("referenceCameraId", referenceCameraId)
            .put("timelineFPS", timelineFPS)

    companion object {
        // Matching is exact, so "30" or "30/1 " is rejected.
        val rates = setOf("24/1", "25/1", "30/1", "50/1", "60/1", "24000/1001", "30000/1001", "60000/1001")
        private val keys = listOf("createdAt", "referenceCameraId", "timelineFPS")

        // The limit counts UTF-8 bytes, not characters: 43 three-byte characters make 129 bytes
        // and fail. A valid value is returned unchanged.
        fun identifier(raw: String, maxBytes: Int = 128): String {
            val valid = raw.isNotEmpty() && raw.toByteArray(Charsets.UTF_8).size <= maxBytes &&
                raw.trim() == raw && raw.none { Character.isISOControl(it) }
            if (!valid) throw IllegalArgumentException("Invalid take identifier")
            return raw
        }

        fun read(body: JSONObject): SharedTakeMetadata? {
            // Any single key being present commits the body to all three. A number in one of the
            // keys then throws instead of returning null.
            if (keys.none(body::has)) return null
            if (!keys.all { body.opt(it) is String }) {
                throw IllegalArgumentException("Incomplete shared take metadata")
            }
            val created = body.getString("createdAt")
            // Seconds precision only, with no fractional part and either Z or ±hh:mm. A month of
            // 13 passes this pattern but fails the parse that follows.
            val timestamp = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(Z|[+-][0-9]{2}:[0-9]{2})")
            if (!timestamp.matches(created) || runCatching { java.time.OffsetDateTime.parse(created) }.isFailure) {
                throw IllegalArgumentException("Invalid shared timestamp")
            }
            val reference = identifier(body.getString("referenceCameraId"))
            val fps = body.getString("timelineFPS")
            if (fps !in rates) throw IllegalArgumentException("Unsupported timeline rate")
            return SharedTakeMetadata(created, reference, fps)
        }

        fun create(reference: String): SharedTakeMetadata =
            SharedTakeMetadata(
                java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString(),
                identifier(reference),
                "30/1"
            )
    }
}
