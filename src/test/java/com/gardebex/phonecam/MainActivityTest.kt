/*
 * Drives MainActivity under Robolectric through its screen, touch gestures, dialogs and incoming
 * LAN messages, and checks local recording, camera controls, take preparation between directors
 * and cameras, projects and the multiview grid. Each test first calls start, which seeds the
 * "phonecam" preferences with a role and a name, installs StubPhone, builds the activity and waits
 * for "CAMERA READY". After each test, stop tears the activity down. Peer messages are handed
 * straight to activity.received as protocol envelopes tagged with a loopback host. Outgoing
 * messages are caught by the Sent shadow. Waits go through StubPhone.run with a time limit and a
 * condition whose result is asserted; calls with a constant false condition ignore that result.
 */
package com.gardebex.phonecam

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.gardebex.phonecam.stubs.PhoneLauncher
import com.gardebex.phonecam.stubs.StubPhone
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/**
 * The config instruments LanDiscovery so that the Sent shadow below can stand in for its sendTo
 * during every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.gardebex.phonecam.LanDiscovery"], shadows = [MainActivityTest.Sent::class])
class MainActivityTest {
    /** Keeps what the app addresses to one peer, as this machine has no LAN to carry it. */
    @Implements(LanDiscovery::class)
    class Sent {
        /**
         * Only the action field of the envelope's payload object is kept. getJSONObject throws if
         * the envelope has no payload, so a message without one fails the test at the point of
         * sending.
         */
        @Implementation
        fun sendTo(host: String, json: String) { actions += JSONObject(json).getJSONObject("payload").optString("action") }

        /**
         * The list lives in the companion object, so it outlives each activity and keeps entries
         * across tests. The multiview test clears it before it counts. A copy-on-write list lets
         * sends from other threads add entries while the test reads them.
         */
        companion object { val actions = CopyOnWriteArrayList<String>() }
    }

    /**
     * Set only by start. Every getter below reads through it, so a test that uses them before
     * start fails on the uninitialised property.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity: MainActivity get() = controller.get()
    private val content: View get() = activity.findViewById<View>(android.R.id.content)!!
    /**
     * The `!!` fails the test at once if the activity has no local camera engine, as a
     * DIRECTOR-only screen might not have one.
     */
    private val engine get() = activity.camera!!

    /**
     * The role and name are written with commit, not apply, so they are on disk before the
     * activity is built and reads them. StubPhone.install comes before the build. surfacesReady
     * needs the built content view, so it comes after setup. The final assertion prints the status
     * line if the camera does not become ready within 5 s.
     */
    private fun start(role: String = "CAMERA") {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("phonecam", Context.MODE_PRIVATE).edit().putString("role", role).putString("name", "Cam A").commit()
        StubPhone.install(app)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        StubPhone.surfacesReady(content)
        assertTrue(status(), StubPhone.run(5_000) { "CAMERA READY" in status() })
    }

    @After
    fun stop() {
        // The guard skips teardown when a test failed before start built the controller.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    private fun status() = PhoneLauncher.statusLine(activity)
    /**
     * Views are found by content description. The `!!` fails on a missing view, and the assertion
     * fails if performClick reports that no click listener ran.
     */
    private fun tap(description: String) = assertTrue(description, PhoneLauncher.find(content, description)!!.performClick())
    private fun waitFor(ms: Long = 5_000, what: () -> Boolean) = assertTrue(status(), StubPhone.run(ms, what))
    /**
     * Depth-first listing: the root first, then each child's whole subtree in child order.
     * Destructuring such as `val (focus, kelvin)` depends on this order.
     */
    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Dialog windows are not under the activity's content, so callers pass the dialog's decorView
     * as the root to search them.
     */
    private inline fun <reified T : View> views(root: View = content): List<T> = all(root).filterIsInstance<T>()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * After the click, 100 ms of StubPhone time lets the button's effect run before the test
     * checks it.
     */
    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        StubPhone.run(100) { false }
    }
    /**
     * Milliseconds, with fractions, from the elapsed-realtime clock. The tests use it for
     * clock-exchange stamps and for start times set 1,000 ms ahead.
     */
    private fun mono() = SystemClock.elapsedRealtimeNanos() / 1_000_000.0

    /**
     * Builds the same envelope a peer would send and adds a "_host" of 127.0.0.1. The peer entry
     * keeps that host, as one test checks. The 50 ms run afterwards lets the handler's work
     * settle.
     */
    private fun receive(type: String, sender: String, payload: JSONObject) {
        activity.received(JSONObject(Protocol.envelope(type, sender, payload)).put("_host", "127.0.0.1"))
        StubPhone.run(50) { false }
    }

    /**
     * The target is set to this activity's id so the command is addressed to this phone. put
     * mutates and returns the same body object.
     */
    private fun command(sender: String, body: JSONObject) = receive(Protocol.COMMAND, sender, body.put("target", activity.id))

    /**
     * Counts MediaStore video rows named PhoneCam_<take>_1.mp4 whose IS_PENDING is 0. For example,
     * while the recorder still holds a pending row, the result stays 0; it becomes 1 once that row
     * is published.
     */
    private fun savedRows(take: String) = activity.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.MediaColumns.IS_PENDING), "${MediaStore.MediaColumns.DISPLAY_NAME}=?", arrayOf("PhoneCam_${take}_1.mp4"), null)!!
        .use { cursor -> List(cursor.count) { cursor.moveToPosition(it); cursor.getInt(0) } }.filter { it == 0 }.size

    /**
     * Pointer ids are 0 to n-1 in argument order, each a finger with pressure and size 1. The down
     * time is 10 ms before the event time. The trailing arguments are metaState, buttonState, x
     * and y precision, device id, edge flags, source and flags.
     */
    private fun touch(action: Int, vararg points: Pair<Float, Float>, time: Long = SystemClock.uptimeMillis()): MotionEvent =
        MotionEvent.obtain(time - 10, time, action, points.size,
            Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second; pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0, 0, 0)

    @Test
    fun startShowsLanStatusCameraMetersAndCaptionedButtons() {
        start()
        // A fresh start with no LAN shows that notice first on the status line.
        assertTrue(status().startsWith("NO LAN · JOIN WI-FI / HOTSPOT"))
        val record = PhoneLauncher.find(content, "Record local") as TextView
        // The button's description is "Record local", but its visible caption is the shorter "Rec
        // local".
        assertEquals("Rec local", record.text)
        // The meter must report two channels and a left level above -60 dB, which shows that the
        // stubbed audio reaches it.
        waitFor { views<StereoMeterView>().single().let { it.channels == 2 && it.leftDb > -60f } }
    }

    @Test
    fun recordLocalThenStopLocalSavesTheTake() {
        start()
        tap("Record local")
        waitFor { "● REC" in status() }
        // The take id is the first non-space run after "● REC" and two spaces. savedRows needs it
        // later.
        val take = Regex("● REC {2}(\\S+)").find(status())!!.groupValues[1]
        assertEquals("Stop local", PhoneLauncher.find(content, "Stop local")!!.contentDescription)
        // Lets 300 ms of recording pass before the stop.
        StubPhone.run(300) { false }
        tap("Stop local")
        // Finishing the file can take longer than the default wait, so this allows 8 s.
        waitFor(8_000) { savedRows(take) == 1 }
    }

    @Test
    fun modePreviewAndMonitorSwitchesChangeTheScreenAndAreRemembered() {
        start()
        // Each tap moves the mode on: CAMERA, then DIRECTOR, then BOTH. The choice is saved under
        // the "role" preference and exposed as activity.role.
        tap("Camera / Director / Both")
        assertEquals("DIRECTOR", activity.prefs.getString("role", null))
        assertNull(PhoneLauncher.find(content, "Record local"))
        // With no camera selected, Rotate is shown as unavailable.
        assertEquals("Rotate (unavailable)", PhoneLauncher.find(content, "Rotate")!!.contentDescription)
        tap("Camera / Director / Both")
        assertEquals("BOTH", activity.role)
        tap("Hide local preview")
        assertFalse(activity.prefs.getBoolean("localPreview", true))
        // The TextureView's parent frame is made INVISIBLE rather than removed, so the view is
        // still found here.
        assertEquals(View.INVISIBLE, views<android.view.TextureView>().single().let { it.parent as View }.visibility)
        assertNotNull(PhoneLauncher.find(content, "Show local preview"))
        tap("Show local preview")
        tap("Monitor")
        // Monitor turns on all three overlays together.
        assertTrue(views<ZebraView>().single().visibleOverlay && views<WaveformView>().single().visibleOverlay &&
            views<HorizonView>().single().visibleOverlay)
        // The zebra is fed the preview: the picture's white bar gets stripes.
        val zebra = views<ZebraView>().single()
        waitFor {
            // Renders the zebra overlay into a bitmap and samples every fourth pixel in each
            // direction. The wait ends once any sampled pixel is not fully transparent.
            val drawn = Bitmap.createBitmap(zebra.width, zebra.height, Bitmap.Config.ARGB_8888).also { zebra.draw(Canvas(it)) }
            (0 until drawn.width step 4).any { x -> (0 until drawn.height step 4).any { y -> drawn.getPixel(x, y) != 0 } }
        }
    }

    @Test
    fun cameraControlsManualWhiteBalanceAndFocusApplyThroughTheCamera() {
        start()
        tap("Open camera controls")
        // The dialog's first SeekBar in depth-first order is focus and the second is white
        // balance.
        val (focus, kelvin) = views<SeekBar>(dialog().window!!.decorView)
        focus.progress = 40
        assertTrue(views<TextView>(dialog().window!!.decorView).any { it.text == "FOCUS  40% near" })
        // Both dialogs here fit kelvin = 2,500 + progress: a progress of 1,000 gives 3,500 K, and
        // later 3,000 gives 5,500 K.
        kelvin.progress = 1_000
        press(AlertDialog.BUTTON_POSITIVE)
        waitFor { "Applied manualFocus" in status() }
        assertEquals(3_500, engine.wbKelvin)
        // A focus progress of 40, shown as "40% near", applies as a manual focus of 4.0.
        assertEquals(4.0, engine.manualFocus!!.toDouble(), 1e-3)
        tap("Manual WB")
        views<SeekBar>(dialog().window!!.decorView).single().progress = 3_000
        assertTrue(views<TextView>(dialog().window!!.decorView).any { it.text == "5500 K" })
        press(AlertDialog.BUTTON_POSITIVE)
        waitFor { "Applied manualWhiteBalance" in status() }
        assertEquals(5_500, engine.wbKelvin)
        tap("Manual focus")
        // The neutral button of the manual focus dialog clears manual focus, so the engine's value
        // becomes null.
        press(AlertDialog.BUTTON_NEUTRAL)
        waitFor { status().endsWith("Applied manualFocus") }
        assertNull(engine.manualFocus)
    }

    @Test
    fun pinchZoomsAndTapsFocusTheLocalCamera() {
        start()
        val preview = views<android.view.TextureView>().single().parent as View
        val (cx, cy) = preview.width / 2f to preview.height / 2f
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - 20f to cy))
        // The second finger goes down as pointer index 1, encoded in the action's pointer-index
        // bits.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20f to cy, cx + 20f to cy))
        // Each step moves both fingers 30 px further out. After six steps they are 400 px apart,
        // ten times the starting 40 px, so the zoom passes 1.5.
        for (step in 1..6) preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - 20f - step * 30f to cy, cx + 20f + step * 30f to cy))
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 200f to cy, cx + 200f to cy))
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx - 200f to cy))
        // The tap waits until the camera has confirmed the zoom, as it refuses focus while a change is pending.
        waitFor { engine.zoom > 1.5f && engine.remoteCompletion == null }
        // A single tap at the centre after the pinch is read as a focus request, not a zoom.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx to cy))
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx to cy))
        waitFor { "Focus set" in status() }
        // After the focus tap the camera reports CONTINUOUS as its focus status.
        assertEquals("CONTINUOUS", engine.remoteState().getString("focusStatus"))
    }

    @Test
    fun peersStatusIsTakenInOrderOfItsSequence() {
        start("DIRECTOR")
        // A director receiving a camera's status adds it to peers, keyed by the sender id, with
        // the envelope's host kept under "_host".
        receive(Protocol.STATUS, "cam-2", JSONObject().put("role", "CAMERA").put("name", "Second").put("recording", true))
        assertEquals("Second", activity.peers["cam-2"]!!.getString("name"))
        assertEquals("127.0.0.1", activity.peers["cam-2"]!!.getString("_host"))
        assertTrue(status().contains("SEES Second"))
        // A snapshot from the same session that is older than the last one is dropped.
        val stale = JSONObject(Protocol.envelope(Protocol.STATUS, "cam-2", JSONObject().put("name", "Old")))
        // The seq is overwritten by hand with 0 after the envelope is built, so this snapshot
        // ranks below the one accepted above.
        stale.put("seq", 0).put("_host", "127.0.0.1")
        activity.received(stale)
        StubPhone.run(50) { false }
        assertEquals("Second", activity.peers["cam-2"]!!.getString("name"))
        // The dropped snapshot changes nothing in peers, and the peer remains in seen.
        assertNotNull(activity.seen["cam-2"])
    }

    @Test
    fun aCameraPreparesStartsAndStopsATakeForItsDirector() {
        start()
        // Project revision 2. A later start that carries revision 3 must not match this
        // preparation.
        val project = ProjectSnapshot("0f8fad5b-d9cb-469f-a165-70867728950e", "Wedding", 2)
        val shared = SharedTakeMetadata.create("dir-1")
        command("dir-1", TakeWire.prepare("take_sync", "dir-1", "cmd-1", project, shared).put("action", "PREPARE_TAKE"))
        // Waits until the warm take is prepared for this director and take id.
        waitFor { engine.warm.isPrepared("dir-1", "take_sync") }
        // A repeated request is answered again from the same frozen take; a conflicting one is refused and changes nothing.
        command("dir-1", TakeWire.prepare("take_sync", "dir-1", "cmd-1", project, shared).put("action", "PREPARE_TAKE"))
        command("dir-1", TakeWire.prepare("take_sync", "dir-1", "cmd-2", project, shared).put("action", "PREPARE_TAKE"))
        StubPhone.run(300) { false }
        assertTrue(engine.warm.isPrepared("dir-1", "take_sync"))
        // Exactly one assignment file is written for the take, even after the repeated and
        // conflicting requests. It records the project name at capture.
        val stored = File(activity.filesDir, "PhoneCamTakeAssignments").listFiles()!!.single()
        assertEquals("Wedding", JSONObject(stored.readText()).getString("projectNameAtCapture"))
        // A start whose project differs from the prepared one is refused.
        command("dir-1", JSONObject(Protocol.command("dir-1", Protocol.Command("START_TAKE", "take_sync", (mono() + 1_000).toLong(),
            activity.id, project = project.copy(projectRevisionAtCapture = 3)))).getJSONObject("payload"))
        StubPhone.run(300) { false }
        // The mismatched project leaves the engine idle.
        assertFalse(engine.recording)
        command("dir-1", JSONObject(Protocol.command("dir-1", Protocol.Command("START_TAKE", "take_sync", (mono() + 1_000).toLong(),
            activity.id, project = project))).getJSONObject("payload"))
        waitFor { "● REC  take_sync" in status() }
        // A release of another take leaves this one recording.
        command("dir-1", JSONObject().put("action", "RELEASE").put("takeId", "take_other"))
        StubPhone.run(200) { false }
        assertTrue(engine.recording)
        command("dir-1", JSONObject().put("action", "STOP_TAKE").put("takeId", "take_sync"))
        // The stopped take must appear as one finished MediaStore row within 8 s.
        waitFor(8_000) { savedRows("take_sync") == 1 }
    }

    @Test
    fun aCameraAppliesRemoteSettingsAndTakesANewName() {
        start()
        command("dir-1", JSONObject().put("action", "SETTINGS").put("settings", JSONObject().put("zoom", 3.0)))
        // A remote SETTINGS zoom of 3.0 reaches the engine as exactly 3f.
        waitFor { engine.zoom == 3f }
        command("dir-1", JSONObject().put("action", "RENAME").put("name", "Stage left"))
        // The rename is checked without a wait, right after command's 50 ms run.
        assertTrue(status().contains("Stage left"))
    }

    @Test
    fun recordAllAndStopAllOnADirectorThatIsAlsoACamera() {
        start("BOTH")
        tap("Record all")
        waitFor { "● REC  take_" in status() }
        // Just after Record all the phone may still hold a pending start rather than be recording;
        // either state is accepted here.
        assertTrue(activity.recording || activity.pendingStart != null)
        waitFor { activity.recording }
        // The take id is read while recording, because after Stop all it may no longer be held.
        val take = activity.preparedTake
        tap("Stop all")
        waitFor(8_000) { savedRows(take) == 1 }
    }

    @Test
    fun armAllHoldsThePreparedTakeUntilRecordAllOrDisarm() {
        start("BOTH")
        tap("Arm all")
        waitFor { activity.armed }
        // Arming prepares the local warm take under this phone's own id as the director.
        assertTrue(engine.warm.isPrepared(activity.id, activity.preparedTake))
        tap("Disarm")
        // Disarm must bring the warm take back to IDLE and clear armed.
        waitFor { engine.warm.phase == WarmTake.Phase.IDLE }
        assertFalse(activity.armed)
        tap("Arm all")
        waitFor { activity.armed }
        val armedAt = mono()
        tap("Record all")
        waitFor { "● REC" in status() }
        // From an armed state, recording must show within 2.5 s of arming, measured on the mono
        // clock.
        assertTrue(mono() - armedAt < 2_500)
    }

    /** A remote camera "cam-2" that announced itself and answered three clock exchanges. */
    private fun remoteCameraOnline() {
        receive(Protocol.STATUS, "cam-2", JSONObject().put("role", "CAMERA").put("name", "Second"))
        repeat(3) {
            val t1 = mono()
            // t2 and t3 both equal t1 + 5,000 ms. Each reply therefore reads as a peer clock 5 s
            // ahead that answered at once.
            command("cam-2", JSONObject().put("action", "CLOCK_REPLY").put("t1", t1).put("t2", t1 + 5_000).put("t3", t1 + 5_000))
        }
    }

    /** cam-2's acknowledgement of the take the director prepares now. */
    private fun acknowledgeFromRemote() {
        val take = activity.preparedTake
        // The acknowledgement is frozen from the director's own prepare payload, using its prepare
        // command id and shared metadata with no project and a clock function fixed at 1.0. It is
        // then sent as a positive answer with an empty reason.
        val ack = TakeWire.acknowledgement(TakeWire.freeze(take, activity.id, activity.preparePayload().getString("prepareCommandId"),
            null, SharedTakeMetadata.read(activity.preparePayload())) { 1.0 }, true, "")
        command("cam-2", ack.put("action", "PREPARE_ACK").put("takeId", take))
    }

    @Test
    fun aRemoteCameraIsStartedOnlyOnceItAcknowledgesAndItsRefusalIsShown() {
        start("DIRECTOR")
        remoteCameraOnline()
        tap("Record all")
        val take = activity.preparedTake
        acknowledgeFromRemote()
        // Once cam-2 acknowledges, the director moves to a pending start for that take, and only
        // then to recording.
        waitFor { activity.pendingStart == take }
        waitFor { activity.recording }
        tap("Stop all")
        // Stop all clears recording at once; the assertion runs without a wait.
        assertFalse(activity.recording)
        remoteCameraOnline()
        tap("Record all")
        // A negative acknowledgement carries its reason. The director must show that reason and
        // drop the prepared take.
        command("cam-2", TakeWire.acknowledgement(null, false, "Camera reserved or recording")
            .put("action", "PREPARE_ACK").put("takeId", activity.preparedTake))
        waitFor { "Camera rejected preparation" in status() }
        assertTrue(status().contains("Camera reserved or recording"))
        // The prepared take is reset to an empty string, not null.
        assertEquals("", activity.preparedTake)
    }

    @Test
    fun anArmedTakeIsReleasedWhenACameraStopsAnsweringItsKeepalives() {
        start("DIRECTOR")
        remoteCameraOnline()
        tap("Arm all")
        acknowledgeFromRemote()
        waitFor { activity.armed }
        // Keepalive answers hold the lease; without them it lapses within three seconds.
        command("cam-2", JSONObject().put("action", "KEEPALIVE_ACK").put("takeId", activity.preparedTake).put("ok", true))
        waitFor(6_000) { !activity.armed }
        assertTrue(status().contains("Arm lease lapsed"))
        // A lapse also shows on the status line and clears the prepared take.
        assertEquals("", activity.preparedTake)
    }

    @Test
    fun projectsCreatedAndRenamedAreCarriedByTheNextTake() {
        start("DIRECTOR")
        // Each dialog step goes through press, which gives the click 100 ms to apply.
        tap("Projects")
        tap("New project")
        views<EditText>(dialog().window!!.decorView).single().setText("Concert")
        press(AlertDialog.BUTTON_POSITIVE)
        tap("Rename project")
        views<EditText>(dialog().window!!.decorView).single().setText("Concert night")
        press(AlertDialog.BUTTON_POSITIVE)
        tap("Close projects")
        // Announces a camera peer, so the director has a camera to prepare when Record all is
        // tapped.
        receive(Protocol.STATUS, "cam-2", JSONObject().put("role", "CAMERA"))
        tap("Record all")
        val payload = activity.preparePayload()
        assertEquals("Concert night", payload.getString("projectNameAtCapture"))
        // Creating a project gives revision 1, and the one rename raises it to 2, so the take
        // carries revision 2.
        assertEquals(2, payload.getInt("projectRevisionAtCapture"))
        // A fresh ProjectsStore reads the catalog back with the renamed project still selected, so
        // the change was saved.
        assertEquals("Concert night", ProjectsStore(activity).catalog.selected()!!.projectNameAtCapture)
    }

    @Test
    fun multiviewShowsALivePeerInspectsRotatesAndReturns() {
        start("BOTH")
        // The peer's preview server is this phone's own, on the loopback address.
        receive(Protocol.STATUS, "cam-2", JSONObject().put("role", "CAMERA").put("name", "Second").put("previewRotation", 90)
            .put("remoteControl", true).put("cameraCaps", engine.remoteCaps()).put("cameraState", engine.remoteState()))
        StubPhone.run(1_500) { false }
        val tile = views<PreviewImageView>().first()
        // The tile can take several seconds to get its first frame from the preview server, so
        // this waits up to 8 s.
        waitFor(8_000) { tile.drawable != null }
        // The tile starts at the rotation the peer announced.
        assertEquals(90, tile.frameRotationDegrees)
        val frame = tile.parent as View
        val centre = frame.width / 2f to frame.height / 2f
        Sent.actions.clear()
        // A tap on a grid tile selects that camera and brings up Back.
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, centre))
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, centre))
        assertEquals("cam-2", activity.selected)
        assertNotNull(PhoneLauncher.find(content, "Back"))
        // Selecting sends the camera nothing, even past the long-press timeout; a tap on the inspected tile focuses it.
        StubPhone.run(ViewConfiguration.getLongPressTimeout() + 600L) { false }
        assertFalse(Sent.actions.toString(), "FOCUS" in Sent.actions)
        val inspected = frame.width / 2f to frame.height / 2f
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, inspected))
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, inspected))
        // Once the tile is being inspected, the same tap sends a FOCUS action to the peer.
        assertTrue(Sent.actions.toString(), "FOCUS" in Sent.actions)
        tap("Rotate")
        // Rotate adds 90 degrees to the tile, from 90 to 180.
        assertEquals(180, tile.frameRotationDegrees)
        // The selected camera's settings: opening them sends nothing, releasing a slider sends its value.
        tap("Open camera controls")
        StubPhone.run(100) { false }
        // Opening the dialog alone does not mark settings as applying.
        assertFalse(activity.settingsApplying)
        val zoom = views<SeekBar>(dialog().window!!.decorView).first()
        // Touching the zoom slider down and up at its middle sends a value. That sets
        // settingsApplying and moves the zoom label off 1.0×.
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, zoom.width / 2f to zoom.height / 2f))
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, zoom.width / 2f to zoom.height / 2f))
        assertTrue(activity.settingsApplying)
        assertTrue(views<TextView>(dialog().window!!.decorView).any { it.text.startsWith("Zoom · ") && it.text != "Zoom · 1.0×" })
        dialog().dismiss()
        tap("Back")
        // Back returns to the grid, so the Back button is gone.
        assertNull(PhoneLauncher.find(content, "Back"))
    }

    @Test
    fun aPinnedTileKeepsItsCameraWhileAwayAndIsFreedOnceUnpinned() {
        start("DIRECTOR")
        receive(Protocol.STATUS, "cam-2", JSONObject().put("role", "CAMERA").put("name", "Second"))
        StubPhone.run(1_200) { false }
        val frame = views<PreviewImageView>().first().parent as View
        val label = views<TextView>(frame).first()
        // A tap near the tile's top-left corner selects cam-2, which brings up "Pin camera".
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10f to 10f))
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10f to 10f))
        tap("Pin camera")
        // cam-2 was last seen longer ago than peers are kept: its pinned tile keeps it.
        activity.seen["cam-2"] = System.currentTimeMillis() - 31_000
        // The 1.2 s run gives the screen time to drop stale peers; the pinned tile keeps cam-2 and
        // its name.
        StubPhone.run(1_200) { false }
        assertEquals("Second", label.text)
        assertTrue("cam-2" in activity.peers)
        tap("Unpin camera")
        // After unpinning, the next live camera takes the freed tile, and cam-2 is dropped from
        // peers.
        receive(Protocol.STATUS, "cam-3", JSONObject().put("role", "CAMERA").put("name", "Third"))
        waitFor { label.text == "Third" }
        assertFalse("cam-2" in activity.peers)
    }
}
