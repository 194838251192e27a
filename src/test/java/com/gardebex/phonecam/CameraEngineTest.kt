/*
 * Robolectric tests for CameraEngine and its helpers, run against the StubPhone stubs. Before each
 * test, an engine is opened on a TextureView, and the test waits for the "CAMERA READY" state. The
 * engine's state strings collect in states, and each test polls them through StubPhone.run with a
 * time budget. Recorded takes are checked through MediaStore rows found by display name and
 * through journal files under PhoneCamPendingRecordings. Other cases cover scheduled prepared
 * starts, remote setting changes, tap focus, a camera disconnect, a failing microphone and
 * recovery of pending rows.
 */
package com.gardebex.phonecam

import android.app.Activity
import android.hardware.camera2.CameraManager
import android.provider.MediaStore
import android.view.TextureView
import android.widget.FrameLayout
import com.gardebex.phonecam.stubs.StubMediaStore
import com.gardebex.phonecam.stubs.StubPhone
import java.io.File
import android.content.ContentValues
import android.media.AudioRecord
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class CameraEngineTest {
    /**
     * A copy-on-write list lets the assertions read and print the states while the engine's
     * callback appends to them.
     */
    private val states = CopyOnWriteArrayList<String>()
    private lateinit var activity: Activity
    private lateinit var engine: CameraEngine

    @Before
    fun open() {
        StubPhone.install(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val texture = TextureView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(texture) })
        // Each state string the engine reports is appended to states, which the wait conditions
        // and failure messages read.
        engine = CameraEngine(activity, texture) { states += it }
        engine.open()
        // Surfaces are marked ready only after open, and setup fails unless "CAMERA READY" appears
        // within 5000 ms.
        StubPhone.surfacesReady(texture)
        assertTrue("states: $states", StubPhone.run(5_000) { "CAMERA READY" in states })
    }

    /**
     * Closes the engine after every test, including tests that already stopped their take.
     */
    @After
    fun close() = engine.close()

    /**
     * Returns each video row whose display name equals name exactly, as a JSONObject of its name,
     * relative path and pending flag, so a test can count matches or read a single row.
     */
    private fun rows(name: String): List<JSONObject> {
        val found = mutableListOf<JSONObject>()
        activity.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING),
            "${MediaStore.MediaColumns.DISPLAY_NAME}=?", arrayOf(name), null)!!.use {
            // Column indexes 0, 1 and 2 follow the order of the projection above.
            while (it.moveToNext()) found += JSONObject().put(MediaStore.MediaColumns.DISPLAY_NAME, it.getString(0))
                .put(MediaStore.MediaColumns.RELATIVE_PATH, it.getString(1)).put(MediaStore.MediaColumns.IS_PENDING, it.getInt(2))
        }
        return found
    }

    /**
     * A missing PhoneCamPendingRecordings directory makes listFiles return null, which orEmpty
     * turns into an empty list.
     */
    private fun journals() = File(activity.filesDir, "PhoneCamPendingRecordings").listFiles().orEmpty().toList()

    @Test
    fun recordsATakeIntoMoviesPhoneCam() {
        engine.start("take1")
        assertTrue("states: $states", StubPhone.run(5_000) { "● REC  take1" in states })
        // Lets 500 ms pass with a condition that never holds, so the take records for a while
        // before stop.
        StubPhone.run(500) { false }
        engine.stop()
        assertTrue("states: $states", StubPhone.run(8_000) { "SAVED LOCALLY" in states })
        // A saved take must be a single row named PhoneCam_take1_1.mp4 under Movies/PhoneCam/,
        // with IS_PENDING 0, a non-empty file and no journal left.
        val row = rows("PhoneCam_take1_1.mp4").single()
        assertEquals("Movies/PhoneCam/", row.getString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(0, row.getInt(MediaStore.MediaColumns.IS_PENDING))
        assertTrue(StubMediaStore.file(row).length() > 0)
        assertTrue(journals().isEmpty())
    }

    /**
     * Elapsed realtime in milliseconds as a double; for example, 1_500_000_000 ns gives 1500.0.
     * The tests give scheduled start instants on this scale.
     */
    private fun mono() = SystemClock.elapsedRealtimeNanos() / 1_000_000.0

    @Test
    fun startsAPreparedTakeAtTheScheduledInstantAndRefusesOneTooSoon() {
        val prepared = AtomicReference<Boolean>()
        engine.prepare("director", "take2") { ok, _ -> prepared.set(ok) }
        assertTrue(StubPhone.run(5_000) { prepared.get() != null })
        assertTrue(prepared.get())
        val early = AtomicReference<String>()
        // A start only 100 ms away must be refused with an error beginning "Start rejected".
        engine.schedulePreparedStart("director", "take2", mono() + 100, JSONObject(), { ok, error -> early.set("$ok $error") }, {})
        assertTrue(StubPhone.run(2_000) { early.get() != null })
        assertTrue(early.get().startsWith("false Start rejected"))
        // A start one second ahead is accepted, and the dispatch callback records the mono time at
        // which the start fires.
        val at = mono() + 1_000
        val dispatched = AtomicReference<Double>()
        engine.schedulePreparedStart("director", "take2", at, JSONObject(), { _, _ -> }, { dispatched.set(mono()) })
        assertTrue("states: $states", StubPhone.run(5_000) { dispatched.get() != null && "● REC  take2" in states })
        // The camera's handler counts whole milliseconds, so the start may land up to 2 ms before the instant.
        assertTrue("dispatched ${dispatched.get()}, instant $at", dispatched.get() >= at - 2)
        engine.stop()
        assertTrue("states: $states", StubPhone.run(8_000) { "SAVED LOCALLY" in states })
    }

    @Test
    fun confirmsARemoteChangeFromACaptureAndRefusesOneOutOfRange() {
        val answer = AtomicReference<Pair<String, JSONObject>>()
        // One request sets zoom 2.0, manual exposure, ISO 800 and shutter 0.01 s. The answered
        // state must report them as zoom, manualExposure, measuredISO and measuredShutterSeconds.
        engine.applyRemote(JSONObject().put("zoom", 2.0).put("manualExposure", true).put("iso", 800).put("shutterSeconds", 0.01)) { ok, error, state ->
            answer.set("$ok$error" to state)
        }
        assertTrue(StubPhone.run(3_000) { answer.get() != null })
        // getAndSet(null) empties the holder, so the next wait sees only the second answer.
        val (result, state) = answer.getAndSet(null)
        assertEquals("true", result)
        assertEquals(2.0, state.getDouble("zoom"), 1e-6)
        assertTrue(state.getBoolean("manualExposure"))
        assertEquals(800, state.getInt("measuredISO"))
        assertEquals(0.01, state.getDouble("measuredShutterSeconds"), 1e-6)
        // ISO 100000 must be refused; this answer joins ok and error with a space, giving "false
        // Out of range iso".
        engine.applyRemote(JSONObject().put("iso", 100_000)) { ok, error, state -> answer.set("$ok $error" to state) }
        assertTrue(StubPhone.run(3_000) { answer.get() != null })
        assertEquals("false Out of range iso", answer.get().first)
    }

    @Test
    fun locksFocusOnATappedPoint() {
        val answer = AtomicReference<Pair<Boolean, JSONObject>>()
        // Focusing on the point (0.25, 0.75) with locking on must answer ok with focusStatus
        // LOCKED.
        engine.focusPoint(0.25, 0.75, true) { ok, _, state -> answer.set(ok to state) }
        assertTrue(StubPhone.run(3_000) { answer.get() != null })
        assertTrue(answer.get().first)
        assertEquals("LOCKED", answer.get().second.getString("focusStatus"))
    }

    @Test
    fun aCameraLostDuringATakeEndsItAndLeavesNoPendingRow() {
        engine.start("take3")
        assertTrue("states: $states", StubPhone.run(5_000) { "● REC  take3" in states })
        // Robolectric's CameraManager shadow reports a disconnect while take3 is recording.
        shadowOf(activity.getSystemService(CameraManager::class.java)).triggerDisconnect()
        assertTrue("states: $states", StubPhone.run(3_000) { "Camera disconnected" in states })
        // Both the pending row and its journal must disappear, and the take must never report
        // SAVED LOCALLY.
        assertTrue(StubPhone.run(5_000) { rows("PhoneCam_take3_1.mp4").isEmpty() && journals().isEmpty() })
        assertFalse("SAVED LOCALLY" in states)
    }

    @Test
    fun audioCaptureEndsWhenTheMicrophoneReportsAnError() {
        val reads = AtomicInteger()
        // Every microphone read is counted and returns ERROR_DEAD_OBJECT.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                reads.incrementAndGet(); return AudioRecord.ERROR_DEAD_OBJECT
            }
        })
        val input = AudioInput()
        assertTrue(input.start())
        Thread.sleep(300)
        // The count taken after 300 ms must not change during the next 300 ms, which shows that
        // reading stopped after the error.
        val settled = reads.get()
        Thread.sleep(300)
        assertEquals(settled, reads.get())
        input.close()
    }

    @Test
    fun recoverRemovesPendingRowsOfEarlierProcessesOnly() {
        // Inserts a pending video row and registers a journal for it. When process is given, the
        // journal's process field is overwritten so that the journal names a different process.
        fun pending(name: String, process: String?): File {
            val uri = activity.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/PhoneCam/")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            })
            val journal = PendingRecordingJournal.register(activity, uri, null, name)
            if (process != null) journal.writeText(JSONObject(journal.readText()).put("process", process).toString())
            return journal
        }
        val earlier = pending("PhoneCam_old_1.mp4", "an earlier process")
        val current = pending("PhoneCam_now_1.mp4", null)
        (PendingRecordingJournal::class.java.getDeclaredField("recovered").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        PendingRecordingJournal.recover(activity)
        // Only the row whose journal names another process is removed, together with its journal.
        // The row journaled by this process and its journal file stay.
        assertTrue(rows("PhoneCam_old_1.mp4").isEmpty())
        assertFalse(earlier.exists())
        assertEquals(1, rows("PhoneCam_now_1.mp4").size)
        assertTrue(current.exists())
    }
}
