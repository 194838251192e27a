package com.gardebex.phonecam

import android.app.Activity
import android.hardware.camera2.CameraManager
import android.provider.MediaStore
import android.view.TextureView
import android.widget.FrameLayout
import com.gardebex.phonecam.stubs.StubMediaStore
import com.gardebex.phonecam.stubs.StubPhone
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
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

@RunWith(RobolectricTestRunner::class)
class CameraEngineTest {
    private val states = CopyOnWriteArrayList<String>()
    private lateinit var activity: Activity
    private lateinit var engine: CameraEngine

    @Before
    fun open() {
        StubPhone.install(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val texture = TextureView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(texture) })
        engine = CameraEngine(activity, texture) { states += it }
        engine.open()
        StubPhone.surfacesReady(texture)
        assertTrue("states: $states", StubPhone.run(5_000) { "CAMERA READY" in states })
    }

    @After
    fun close() = engine.close()

    private fun rows(name: String): List<JSONObject> {
        val found = mutableListOf<JSONObject>()
        activity.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING),
            "${MediaStore.MediaColumns.DISPLAY_NAME}=?", arrayOf(name), null)!!.use {
            while (it.moveToNext()) found += JSONObject().put(MediaStore.MediaColumns.DISPLAY_NAME, it.getString(0))
                .put(MediaStore.MediaColumns.RELATIVE_PATH, it.getString(1)).put(MediaStore.MediaColumns.IS_PENDING, it.getInt(2))
        }
        return found
    }

    private fun journals() = File(activity.filesDir, "PhoneCamPendingRecordings").listFiles().orEmpty().toList()

    @Test
    fun recordsATakeIntoMoviesPhoneCam() {
        engine.start("take1")
        assertTrue("states: $states", StubPhone.run(5_000) { "● REC  take1" in states })
        StubPhone.run(500) { false }
        engine.stop()
        assertTrue("states: $states", StubPhone.run(8_000) { "SAVED LOCALLY" in states })
        val row = rows("PhoneCam_take1_1.mp4").single()
        assertEquals("Movies/PhoneCam/", row.getString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(0, row.getInt(MediaStore.MediaColumns.IS_PENDING))
        assertTrue(StubMediaStore.file(row).length() > 0)
        assertTrue(journals().isEmpty())
    }
}
