/*
 * Validates and canonicalizes project names, UUIDs, command IDs and revisions taken from untyped
 * input. parse builds snapshots from loose values: it returns null when all three fields are
 * absent, throws on anything invalid, and otherwise yields a snapshot whose ID and name are
 * already canonical.
 */
package com.gardebex.phonecam

import java.text.Normalizer
import java.util.UUID

/**
 * Immutable project identity. Renaming a project creates a new revision.
 */
data class ProjectSnapshot(
    val projectId: String,
    val projectNameAtCapture: String,
    val projectRevisionAtCapture: Long
) {
    companion object {
        const val MAX_REVISION = 9_007_199_254_740_991L

        fun name(raw: String): String {
            // Trims first, then NFC-normalizes, so "  Café " written with a decomposed é becomes
            // the four-code-point "Café".
            val trimmed = Normalizer.normalize(raw.trim(), Normalizer.Form.NFC)
            val characters = trimmed.codePointCount(0, trimmed.length)
            // Length counts code points, and the 512-byte UTF-8 cap is checked separately.
            require(characters in 1..128 && trimmed.toByteArray(Charsets.UTF_8).size <= 512) {
                "Project name must be 1–128 characters"
            }
            // codePoints() yields unpaired surrogates as their own values, which this check
            // rejects.
            require(trimmed.codePoints().noneMatch { Character.isISOControl(it) || it in 0xD800..0xDFFF }) {
                "Project name contains invalid characters"
            }
            return trimmed
        }

        fun id(raw: String): String {
            require(
                Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                    .matches(raw)
            ) { "Invalid project UUID" }
            // The UUID round trip returns the lowercase form, so mixed-case input that passes the
            // regex is stored one way only.
            return UUID.fromString(raw).toString()
        }

        fun commandId(raw: Any?): String {
            require(
                raw is String &&
                    raw.isNotBlank() &&
                    raw.length <= 64 &&
                    raw.trim() == raw &&
                    raw.none(Char::isISOControl)
            ) { "Invalid prepare command ID" }
            return raw
        }

        fun parse(rawId: Any?, rawName: Any?, rawRevision: Any?): ProjectSnapshot? {
            // Only all three null means no project; a partial set throws below.
            if (rawId == null && rawName == null && rawRevision == null) return null
            require(rawId is String && rawName is String && rawRevision is Number) {
                "Project metadata requires ID, capture name and revision"
            }
            // NaN fails every comparison below, and 2.5 fails the last check because toLong()
            // gives 2.
            val numericRevision = rawRevision.toDouble()
            // Finite, positive, within the exact double-integer range and without a fractional part.
            require(
                kotlin.math.abs(numericRevision) <= Double.MAX_VALUE &&
                    numericRevision >= 1 &&
                    numericRevision <= MAX_REVISION.toDouble() &&
                    numericRevision == rawRevision.toLong().toDouble()
            ) { "Invalid project revision" }
            return ProjectSnapshot(id(rawId), name(rawName), rawRevision.toLong())
        }

        /**
         * True when the caller supplied no snapshot at all; otherwise both must be equal, and two
         * nulls count as equal.
         */
        fun matches(frozen: ProjectSnapshot?, incoming: ProjectSnapshot?, provided: Boolean): Boolean =
            !provided || frozen == incoming
    }
}
