/*
 * Persists the project catalog as one JSON file and writes one JSON assignment file per clip, both
 * through AtomicFile. Loading happens once in the constructor. Any failure there is recorded in
 * loadError instead of being thrown. While loadError is set, save and assignment throw before
 * writing, so a file that failed to load is not overwritten.
 */
package com.gardebex.phonecam

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class ProjectsStore(private val context: Context) {
    val catalog = ProjectCatalog()
    var loadError: String? = null
        private set
    private val storage = AtomicFile(File(context.filesDir, "phonecam-projects-v1.json"))

    /**
     * Projects parsed before a failure stay in the catalog, but loadError still blocks every later
     * write.
     */
    init {
        try {
            if (storage.baseFile.exists()) {
                val bytes = storage.readFully()
                require(bytes.size <= 1_048_576) { "Project catalog too large" }
                val json = JSONObject(String(bytes, Charsets.UTF_8))
                require(json.getInt("schemaVersion") == 1)
                val projects = json.getJSONArray("projects")
                require(projects.length() <= 1_000)
                for (index in 0 until projects.length()) {
                    val item = projects.getJSONObject(index)
                    // A missing key makes get() throw, so parse never receives three nulls here
                    // and the !! holds.
                    catalog.observe(ProjectSnapshot.parse(item.get("projectId"), item.get("name"), item.get("revision"))!!)
                }
                // A selection that is not a string is skipped; a string must be a valid UUID
                // already in the catalog, or loading fails.
                if (json.opt("selectedProjectId") is String) catalog.select(ProjectSnapshot.id(json.getString("selectedProjectId")))
            }
        } catch (error: Exception) {
            loadError = "Project catalog unavailable: ${error.message}"
        }
    }

    fun save() {
        loadError?.let { throw IllegalStateException(it) }
        val projects = JSONArray()
        catalog.all().forEach {
            projects.put(JSONObject().put("projectId", it.projectId).put("name", it.projectNameAtCapture).put("revision", it.projectRevisionAtCapture))
        }
        val json = JSONObject().put("schemaVersion", 1).put("projects", projects)
        catalog.selectedId?.let { json.put("selectedProjectId", it) }
        write(storage, json)
    }

    fun observe(snapshot: ProjectSnapshot?) {
        if (snapshot != null) {
            // The catalog changes before save runs, so if save throws, the in-memory change
            // remains.
            catalog.observe(snapshot)
            save()
        }
    }

    fun assignment(clipId: String, metadata: JSONObject): Double {
        loadError?.let { throw IllegalStateException(it) }
        val directory = File(context.filesDir, "PhoneCamTakeAssignments")
        check(directory.exists() || directory.mkdirs())
        val target = AtomicFile(File(directory, "${ProjectSnapshot.id(clipId)}.json"))
        // Each clip gets exactly one file; a second call for the same clip throws instead of
        // overwriting.
        require(!target.baseFile.exists()) { "Assignment identity already exists" }
        // Milliseconds since boot, with a fraction: 5,000,123,456 ns gives 5000.123456.
        val storedAt = SystemClock.elapsedRealtimeNanos() / 1_000_000.0
        // Copies the metadata so the caller's object is untouched; the three added keys override
        // any keys of the same name.
        val value = JSONObject(metadata.toString())
            .put("schemaVersion", 1)
            .put("projectAssignmentStored", true)
            .put("assignmentStoredMonoMs", storedAt)
        write(target, value)
        return storedAt
    }

    private fun write(target: AtomicFile, json: JSONObject) {
        val stream = target.startWrite()
        try {
            stream.write(json.toString().toByteArray(Charsets.UTF_8))
            target.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite discards the partial write, leaving any earlier file unchanged before the
            // error is rethrown.
            target.failWrite(stream)
            throw error
        }
    }
}
