/*
 * Maps control description strings to short captions and adds or removes an unavailable marker;
 * both functions keep no state.
 */
package com.gardebex.phonecam

object IconLabels {
  /**
   * The first matching branch wins, so the order of tests matters: "Record selected camera" gives
   * "Rec cam". Unmatched text is cut to its first 12 characters.
   */
  fun caption(description: String): String = when {
    description.startsWith("Stop selected") -> "Stop cam"
    description.startsWith("Record selected") -> "Rec cam"
    description.startsWith("Stop local") -> "Stop local"
    description.startsWith("Record local") -> "Rec local"
    description.startsWith("Record all") -> "Rec all"
    description.startsWith("Stop all") -> "Stop all"
    description.startsWith("Disarm") -> "Disarm"
    description.startsWith("Arm all") -> "Arm all"
    description.startsWith("Back") -> "Multiview"
    description.startsWith("Close projects") -> "Back"
    description.startsWith("Rename") -> "Rename"
    description.startsWith("Rotate") -> "Rotate"
    description.startsWith("Monitor") -> "Monitor"
    description == "Hide local preview" -> "View on"
    description == "Show local preview" -> "View off"
    description.contains("camera controls") -> "Controls"
    description == "Camera / Director / Both" -> "Mode"
    description == "Record" -> "Record"
    else -> description.take(12)
  }

  /**
   * Stripping the suffix before re-adding it means repeated calls never stack it: "Record
   * (unavailable)" with enabled true gives "Record".
   */
  fun availability(description: String, enabled: Boolean): String =
    description.removeSuffix(" (unavailable)") +
      if (enabled) "" else " (unavailable)"
}
