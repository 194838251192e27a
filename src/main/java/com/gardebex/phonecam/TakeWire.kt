/*
 * Builds and checks the JSON bodies of a take's prepare, freeze and acknowledgement exchange.
 * prepare checks identifiers through SharedTakeMetadata.identifier, then writes the ids, project
 * origin and shared metadata. freeze starts from prepare, hands the body to a caller-supplied
 * persist, then stamps the stored markers. acknowledgement copies a frozen body into a ready
 * reply, and matchesAcknowledgement checks such a reply against local values. validateSharedStart
 * and samePreparation compare later messages with the frozen values.
 */
package com.gardebex.phonecam

import java.util.UUID
import org.json.JSONObject

internal object TakeWire {
  /** Adds the project origin fields when a snapshot is present. */
  private fun JSONObject.project(snapshot: ProjectSnapshot?) = apply {
    if (snapshot != null) {
      put("projectId", snapshot.projectId)
        .put("projectNameAtCapture", snapshot.projectNameAtCapture)
        .put("projectRevisionAtCapture", snapshot.projectRevisionAtCapture)
    }
  }

  fun prepare(
    take: String,
    director: String,
    command: String,
    snapshot: ProjectSnapshot?,
    shared: SharedTakeMetadata?
  ): JSONObject {
    SharedTakeMetadata.identifier(take, 64)
    SharedTakeMetadata.identifier(director)
    // An empty command skips the check and is stored as an empty prepareCommandId.
    if (command.isNotEmpty()) SharedTakeMetadata.identifier(command, 64)
    val body = JSONObject()
      .put("requestId", take)
      .put("takeId", take)
      .put("directorId", director)
      .put("prepareCommandId", command)
      .project(snapshot)
    shared?.put(body)
    // Reading the body back must yield exactly shared, or null when none was given; a mismatch
    // throws IllegalArgumentException.
    require(SharedTakeMetadata.read(body) == shared) { "Failed requirement." }
    return body
  }

  /**
   * Builds the payload of a frozen local assignment. The storage commit is supplied by
   * the caller through [persist], and its returned timestamp is added to the payload.
   */
  fun freeze(
    take: String,
    director: String,
    command: String,
    snapshot: ProjectSnapshot?,
    shared: SharedTakeMetadata?,
    clip: String = UUID.randomUUID().toString(),
    persist: (JSONObject) -> Double
  ): JSONObject {
    val body = prepare(take, director, command, snapshot, shared)
    // The frozen body keeps takeId but drops requestId.
    body.remove("requestId")
    body.put("clipId", ProjectSnapshot.id(clip))
    body.put("sharedMetadataAvailable", shared != null)
    // persist sees the body before the stored markers exist; a non-finite or negative result
    // throws, and no markers are added.
    val storedAt = persist(body)
    require(storedAt.isFinite() && storedAt >= 0.0) { "Invalid assignment storage timestamp" }
    return body
      .put("projectAssignmentStored", true)
      .put("assignmentStoredMonoMs", storedAt)
  }

  fun acknowledgement(frozen: JSONObject?, ready: Boolean, error: String): JSONObject {
    val body = JSONObject().put("ready", ready).put("error", error)
    if (ready) {
      // A ready reply requires a frozen body marked as stored; every frozen key is then copied
      // beside ready and error. A reply that is not ready holds only those two fields.
      require(frozen?.opt("projectAssignmentStored") == true)
      frozen!!.keys().forEach { body.put(it, frozen[it]) }
    }
    return body
  }

  /** Verifies a remote acknowledgement against the prepared Take. */
  fun matchesAcknowledgement(
    body: JSONObject,
    director: String,
    command: String,
    snapshot: ProjectSnapshot?,
    shared: SharedTakeMetadata?
  ) = try {
    // Flags are compared to Boolean true, so the string "true" fails; clipId must normalise to
    // non-empty, and the timestamp may be any finite, non-negative Number. Any exception yields
    // false.
    body.opt("ready") == true &&
      body.opt("projectAssignmentStored") == true &&
      body.opt("directorId") == director &&
      body.opt("prepareCommandId") == command &&
      ProjectSnapshot.parse(
        body.opt("projectId"),
        body.opt("projectNameAtCapture"),
        body.opt("projectRevisionAtCapture")
      ) == snapshot &&
      SharedTakeMetadata.read(body) == shared &&
      (body.opt("clipId") as? String)?.let(ProjectSnapshot::id)?.isNotEmpty() == true &&
      (body.opt("assignmentStoredMonoMs") as? Number)?.toDouble()
        ?.let { it.isFinite() && it >= 0.0 } == true
  } catch (_: Exception) {
    false
  }


  /** Shared metadata in a Start may confirm, but never replace, the prepared Take contract. */
  fun validateSharedStart(body: JSONObject, frozen: SharedTakeMetadata?) {
    val incoming = SharedTakeMetadata.read(body)
    // A Start with no shared metadata passes; otherwise it must equal the frozen metadata.
    require(incoming == null || incoming == frozen) { "Start conflicts with frozen shared take metadata" }
  }

  /** Compares project, command and shared metadata of two preparations. */
  fun samePreparation(
    project: ProjectSnapshot?,
    command: String,
    shared: SharedTakeMetadata?,
    incomingProject: ProjectSnapshot?,
    incomingCommand: String,
    incomingShared: SharedTakeMetadata?
  ) = project == incomingProject && command == incomingCommand && shared == incomingShared
}
