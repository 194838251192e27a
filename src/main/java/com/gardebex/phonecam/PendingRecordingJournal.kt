/*
 * Keeps one small JSON journal per recording in progress, so that outputs left behind by an
 * earlier process can be removed later. register writes a journal holding the process id, the
 * MediaStore uri or legacy path, and the file name. recover runs at most once per process and
 * reads every journal written by another process. When a journal's name and location check out, it
 * deletes the output and then the journal. Any failure keeps the journal for a later attempt.
 */
package com.gardebex.phonecam

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

object PendingRecordingJournal {
    /** Why a recording was abandoned; its message is what the take reports. */
    enum class Reason(val message: String) { CAMERA_LOST("Camera disconnected") }

    /**
     * This is a random id for this process, stamped into each journal; recover skips journals that
     * carry it, so recordings still running here are left alone.
     */
    private val process = UUID.randomUUID().toString()
    private val recovered = AtomicBoolean(false)

    private fun folder(context: Context) = File(context.filesDir, "PhoneCamPendingRecordings").apply { mkdirs() }

    @Throws(IOException::class, JSONException::class)
    fun register(context: Context, uri: Uri?, legacy: File?, name: String): File =
        File(folder(context), "${UUID.randomUUID()}.json").apply {
            writeText(JSONObject()
                .put("process", process)
                .put("uri", uri?.toString().orEmpty())
                .put("legacy", legacy?.absolutePath.orEmpty())
                .put("filename", name)
                .toString())
        }

    fun recover(context: Context) {
        if (!recovered.compareAndSet(false, true)) return
        folder(context).listFiles()?.filter { it.name.endsWith(".json") }?.forEach { journal ->
            try {
                val json = JSONObject(journal.readText())
                if (json.optString("process") == process) return@forEach
                val filename = json.optString("filename")
                // Only names shaped like PhoneCam_<token>_<digits>.mp4 are acted on, so deletion
                // stays limited to names of that pattern.
                if (!filename.matches(Regex("PhoneCam_[A-Za-z0-9_-]+_[0-9]+\\.mp4"))) return@forEach
                val uriValue = json.optString("uri")
                if (uriValue.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val uri = Uri.parse(uriValue)
                    // The uri must be a content uri from the MediaStore authority that points at
                    // an external video row by its numeric id.
                    if (uri.scheme != "content" || uri.authority != MediaStore.AUTHORITY ||
                        uri.path.orEmpty().matches(Regex("/external/video/media/[0-9]+")).not()) return@forEach
                    val columns = mutableListOf(MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.RELATIVE_PATH)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) columns += MediaStore.MediaColumns.OWNER_PACKAGE_NAME
                    var ownedMatch = false
                    var proven = false
                    // The row is deleted only if it still has the journaled name, is still
                    // pending, sits at the recorder's relative path and, from Android R on, is
                    // owned by this package.
                    context.contentResolver.query(uri, columns.toTypedArray(), null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            proven = true
                            ownedMatch =
                                cursor.getString(0) == filename &&
                                cursor.getInt(1) == 1 &&
                                cursor.getString(2) == CodecRecorder.RELATIVE_PATH &&
                                (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                                    cursor.getString(3) == context.packageName)
                        }
                    }
                    if (ownedMatch) context.contentResolver.delete(uri, null, null)
                    // If the row exists but fails the check, the journal is kept. If the query
                    // returns no row or a null cursor, the code falls through and the journal is
                    // deleted.
                    if (!ownedMatch && proven) {
                        Log.w("PhoneCamRecorder", "Skipped journal output without pending ownership proof")
                        return@forEach
                    }
                } else {
                    // Below Android Q, a journal that has a uri is skipped, because legacy cleanup
                    // needs an empty uri.
                    if (uriValue.isNotEmpty()) return@forEach
                    // Legacy cleanup only touches the file whose recorded path matches the expected
                    // canonical location for the journaled name.
                    val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                    val expected = File(File(root, "PhoneCam"), filename).canonicalFile
                    if (json.optString("legacy") != expected.absolutePath) return@forEach
                    // A file that is already missing counts as cleaned up; a failed delete keeps
                    // the journal for another try.
                    if (expected.exists() && !expected.delete()) return@forEach
                }
                journal.delete()
            } catch (error: Exception) {
                Log.w("PhoneCamRecorder", "Pending recording recovery deferred: ${error.message}")
            }
        }
    }
}
