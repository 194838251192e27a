/*
 * Serializes messages into a versioned JSON envelope. command() flattens a Command into a payload
 * and passes it to envelope(), which stamps the version, type, sender, send time, a session id and
 * a sequence number. The session id and counter are shared by every envelope built in this
 * process, so one run's messages carry one session id and increasing seq values.
 */
package com.gardebex.phonecam

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicLong

object Protocol {
    const val GROUP = "239.255.71.42"
    const val PORT = 45454
    const val VERSION = 1

    const val ANNOUNCE = "announce"
    const val STATUS = "status"
    const val COMMAND = "command"

    /**
     * Generated once when the object first initializes. It stays fixed for the life of the process
     * and changes on restart.
     */
    private val statusSession = java.util.UUID.randomUUID().toString()
    /**
     * Atomic, so envelopes built on different threads still get distinct seq values. The first
     * value sent is 1.
     */
    private val messageSequence = AtomicLong()

    fun envelope(type: String, sender: String, payload: JSONObject): String = JSONObject()
        .put("v", VERSION)
        .put("type", type)
        .put("sender", sender)
        .put("sentMs", System.currentTimeMillis())
        .put("sessionId", statusSession)
        .put("seq", messageSequence.incrementAndGet())
        .put("payload", payload)
        .toString()

    data class Capability(val id: String, val name: String, val qualities: List<String>, val preview: String = "640x360@10") {
        fun json(): JSONObject = JSONObject()
            .put("id", id)
            .put("name", name)
            .put("qualities", JSONArray(qualities))
            .put("preview", preview)
    }

    /** Project fields are present only on START_TAKE. */
    data class Command(
        val action: String,
        val takeId: String = "",
        val masterTimeMs: Long = 0L,
        val target: String = "",
        val name: String = "",
        val project: ProjectSnapshot? = null
    )

    fun command(sender: String, c: Command): String {
        val json = JSONObject()
            .put("action", c.action)
            .put("takeId", c.takeId)
            .put("masterTimeMs", c.masterTimeMs)
            .put("target", c.target)
            .put("name", c.name)
        /**
         * Only START_TAKE adds directorId and the project fields. Other actions carry just the
         * five base fields, with empty strings and 0 where defaults apply. A START_TAKE with a
         * null project still gets directorId.
         */
        if (c.action == "START_TAKE") {
            json.put("directorId", sender)
            c.project?.let {
                json.put("projectId", it.projectId)
                    .put("projectNameAtCapture", it.projectNameAtCapture)
                    .put("projectRevisionAtCapture", it.projectRevisionAtCapture)
            }
        }
        return envelope(COMMAND, sender, json)
    }
}
