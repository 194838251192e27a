/*
 * Plain JUnit tests, with no Android runner, for rule classes that hold no Android state: status
 * snapshot ordering, tile slots, the project catalog, focus-tap geometry and slider decoding,
 * preview sizing, rate and frame caching, the camera open gate, audio chunk feeding, and badges
 * and captions. Each test drives one object through a sequence of calls and checks the result
 * after each step. Later checks depend on the state the earlier calls left, so the order of
 * statements matters.
 */
package com.gardebex.phonecam

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the screen, the LAN presence and the preview path. */
class ScreenRulesTest {
    private val session = "0f8fad5b-d9cb-469f-a165-70867728950e"

    @Test
    fun statusOrderDropsRepeatsRetiredSessionsAndUntaggedAfterTagged() {
        val order = StatusOrder()
        // The repeated seq 5 is refused, and so is the lower 4.5. An upper-cased session id with
        // 6.0 is accepted, so session ids are compared without case and seqs may be fractional.
        assertTrue(order.acceptSnapshot("a", true, session, true, 5, 1_000, 0))
        assertFalse(order.acceptSnapshot("a", true, session, true, 5, 1_001, 1))
        assertFalse(order.acceptSnapshot("a", true, session, true, 4.5, 1_001, 1))
        assertTrue(order.acceptSnapshot("a", true, session.uppercase(), true, 6.0, 1_002, 2))
        val restarted = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
        // A new session is accepted even with a lower seq. After that, the earlier session is
        // refused even with seq 100.
        assertTrue(order.acceptSnapshot("a", true, restarted, true, 1, 1_003, 3))
        assertFalse(order.acceptSnapshot("a", true, session, true, 100, 1_004, 4))
        // Once a peer has sent tagged snapshots, untagged ones and tagged ones without a seq are
        // both refused.
        assertFalse(order.acceptSnapshot("a", false, null, false, null, 1_005, 5))
        assertFalse(order.acceptSnapshot("a", true, session, false, null, 1_005, 5))
        // Untagged snapshots are ordered by their send time for 6.5 s.
        assertTrue(order.acceptSnapshot("b", false, null, false, null, 2_000, 0))
        // Peer b's older send time of 1,999 is refused at 6,499 but taken at 13,000, past the 6.5
        // s window.
        assertFalse(order.acceptSnapshot("b", false, null, false, null, 1_999, 6_499))
        assertTrue(order.acceptSnapshot("b", false, null, false, null, 1_999, 13_000))
    }

    @Test
    fun cameraSlotsKeepPinnedTilesAndFillGapsInLiveOrder() {
        val slots = CameraSlots()
        // With two slots, the first two live ids fill them in order.
        assertEquals(listOf("a", "b"), slots.reconcile(listOf("a", "b", "c"), 2))
        slots.pin(1, true)
        // Pinned slot 1 keeps "b" although b is no longer live, and "c" fills the free slot 0.
        assertEquals(listOf("c", "b"), slots.reconcile(listOf("c"), 2))
        assertTrue(slots.retains("b"))
        slots.pin(1, false)
        // After unpinning, the duplicate "c" fills only one slot, and the other slot stays null.
        assertEquals(listOf("c", null), slots.reconcile(listOf("c", "c"), 2))
        // Asking for 5 slots throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { slots.reconcile(emptyList(), 5) }
    }

    @Test
    fun projectCatalogRenamesByRevisionAndNeverRollsBack() {
        val catalog = ProjectCatalog()
        // The name is trimmed on create, and the new project becomes the selection.
        val created = catalog.create("  Concert ")
        assertEquals("Concert", created.projectNameAtCapture)
        assertEquals(created, catalog.selected())
        val renamed = catalog.rename(created.projectId, "Concert night")
        assertEquals(2L, renamed.projectRevisionAtCapture)
        // Observing the older revision 1 snapshot does not roll back the rename.
        catalog.observe(created)
        assertEquals("Concert night", catalog.selected()!!.projectNameAtCapture)
        // A snapshot at the same revision with a different name, or with a differently cased id,
        // is refused.
        assertThrows(IllegalArgumentException::class.java) { catalog.observe(renamed.copy(projectNameAtCapture = "Other")) }
        assertThrows(IllegalArgumentException::class.java) { catalog.observe(renamed.copy(projectId = renamed.projectId.uppercase())) }
        assertThrows(IllegalArgumentException::class.java) { catalog.select("0f8fad5b-d9cb-469f-a165-70867728950e") }
        assertThrows(IllegalArgumentException::class.java) { ProjectSnapshot.name("   ") }
        // A fractional revision, or an id without a name, is refused. When all three parts are
        // null, the result is null.
        assertThrows(IllegalArgumentException::class.java) { ProjectSnapshot.parse(session, "x", 1.5) }
        assertThrows(IllegalArgumentException::class.java) { ProjectSnapshot.parse(session, null, 1) }
        assertNull(ProjectSnapshot.parse(null, null, null))
    }

    @Test
    fun focusTapsMapOntoTheFittedPictureAndItsTurn() {
        // Arguments are tap x and y, view width and height, then picture width and height. A 2,000
        // × 1,000 picture fits a 1,000 × 1,000 view as 1,000 × 500 with its top at y 250. So (0,
        // 250) maps to the corner (0, 0), y 100 falls outside the picture and gives null, and a
        // zero view width also gives null.
        assertEquals(FocusGeometry.Point(0.0, 0.0), FocusGeometry.fitPoint(0.0, 250.0, 1_000.0, 1_000.0, 2_000.0, 1_000.0))
        assertNull(FocusGeometry.fitPoint(500.0, 100.0, 1_000.0, 1_000.0, 2_000.0, 1_000.0))
        assertNull(FocusGeometry.fitPoint(1.0, 1.0, 0.0, 1_000.0, 2_000.0, 1_000.0))
        // A quarter turn of 90 maps (0.1, 0.75) to (0.75, 0.9), that is (y, 1 − x). A turn of -90
        // gives (1 − y, x), and 45 degrees is refused.
        assertEquals(FocusGeometry.Point(0.75, 0.9), FocusGeometry.inverseQuarterTurn(0.1, 0.75, 90))
        assertEquals(FocusGeometry.Point(0.25, 0.1), FocusGeometry.inverseQuarterTurn(0.1, 0.75, -90))
        assertNull(FocusGeometry.inverseQuarterTurn(0.1, 0.75, 45))
        // With the second flag clear, the minimum comes back whatever the progress. Otherwise a
        // progress of 500 out of 1,000 gives 1 + 7 × 0.5 = 4.5 when linear. With the first flag
        // set it gives 400, the geometric midpoint of 100 and 1,600.
        assertEquals(1.0, MainActivity.decodeSlider(false, false, 1.0, 8.0, 700), 0.0)
        assertEquals(4.5, MainActivity.decodeSlider(false, true, 1.0, 8.0, 500), 1e-9)
        assertEquals(400.0, MainActivity.decodeSlider(true, true, 100.0, 1_600.0, 500), 1e-9)
    }

    @Test
    fun previewSizesRatesAndCachedFramesFollowTheirBudget() {
        // 1,920 × 1,080 is cut to a third, 640 × 360. The portrait 1,080 × 1,920 with both flags
        // set is halved to 540 × 960. A 320 × 180 source is kept as it is.
        assertEquals(PreviewGeometry.Size(640, 360), PreviewGeometry.fit(1_920, 1_080, false, false))
        assertEquals(PreviewGeometry.Size(540, 960), PreviewGeometry.fit(1_080, 1_920, true, true))
        assertEquals(PreviewGeometry.Size(320, 180), PreviewGeometry.fit(320, 180, true, false))
        val budget = PreviewBudget()
        assertEquals(125L, budget.intervalMs(1, false))
        // After stream 1 reports a frame costing 150 ms with the flag set, its interval rises from
        // 125 ms to 300 ms, twice that cost.
        budget.produced(1, 150.0, true)
        assertEquals(300L, budget.intervalMs(1, false))
        budget.produced(2, 0.0, false)
        assertEquals(750L, budget.intervalMs(2, false))
        val profiles = PreviewProfiles()
        val ticket = profiles.acquire(1, "key", 0, 100)
        // While a ticket for stream 1 and "key" is outstanding, a second acquire gets no ticket.
        assertNull(profiles.acquire(1, "key", 1, 100).ticket)
        assertTrue(profiles.finish(ticket.ticket!!, byteArrayOf(1), 2))
        // At time 50 the finished bytes are served from the cache instead of a new ticket.
        assertArrayEquals(byteArrayOf(1), profiles.acquire(1, "key", 50, 100).bytes)
        val stale = profiles.acquire(1, "other", 60, 100).ticket!!
        profiles.acquire(1, "key", 61, 100)
        // Acquiring "key" again after the "other" ticket was issued makes that ticket stale, so
        // finishing it is refused.
        assertFalse(profiles.finish(stale, byteArrayOf(2), 62))
        profiles.close()
        // After close, no new tickets are given out.
        assertNull(profiles.acquire(1, "key", 70, 100).ticket)
    }

    @Test
    fun cameraOpenGateAcceptsOnlyTheCurrentOpen() {
        val gate = CameraOpenGate()
        // Only one open may be in progress: a second begin returns null until the first is
        // resolved.
        val token = gate.begin()!!
        assertNull(gate.begin())
        assertFalse(gate.accept(token + 1, "device"))
        assertTrue(gate.accept(token, "device"))
        // A failure is accepted only for the device that was accepted, and only once.
        assertFalse(gate.fail(token, "another device"))
        assertTrue(gate.fail(token, "device"))
        assertFalse(gate.fail(token, "device"))
        val next = gate.begin()!!
        assertTrue(gate.close())
        // Closing invalidates the outstanding token and blocks any further begin.
        assertFalse(gate.accept(next, "device"))
        assertNull(gate.begin())
    }

    @Test
    fun audioFeedFinishesAPartChunkBeforeTakingTheNext() {
        val feed = AudioEncoderFeed()
        assertFalse(feed.prepare(null, false))
        // A 10-byte chunk is taken. After 4 bytes are consumed, 6 remain.
        assertTrue(feed.prepare(ByteArray(10) to 5L, false))
        feed.consumed(4)
        // A new chunk is not taken while the part-consumed one remains, so the held chunk is still
        // the 10-byte one.
        assertTrue(feed.prepare(ByteArray(3) to 9L, false))
        assertEquals(10, feed.chunk!!.first.size)
        // Consuming 7 when 6 remain throws; consuming exactly the 6 clears the chunk.
        assertThrows(IllegalArgumentException::class.java) { feed.consumed(7) }
        feed.consumed(6)
        assertNull(feed.chunk)
        // With no chunk and the end flag set, prepare returns true.
        assertTrue(feed.prepare(null, true))
    }

    @Test
    fun badgesAndCaptionsSayWhatIsKnown() {
        // A peer shows as recording only when recording is true, its age is small and the last
        // flag is set. A value of false at 6,500 ms, a null, or a cleared flag all give UNKNOWN.
        assertEquals(RecordingIndicatorState.State.RECORDING, RecordingIndicatorState.peer(true, 100.0, true))
        assertEquals(RecordingIndicatorState.State.UNKNOWN, RecordingIndicatorState.peer(false, 6_500.0, true))
        assertEquals(RecordingIndicatorState.State.UNKNOWN, RecordingIndicatorState.peer(null, 10.0, true))
        assertEquals(RecordingIndicatorState.State.UNKNOWN, RecordingIndicatorState.peer(false, 10.0, false))
        // Captions shorten descriptions, and an unavailable action's caption drops the suffix.
        assertEquals("Stop cam", IconLabels.caption("Stop selected (unavailable)"))
        assertEquals("View off", IconLabels.caption("Show local preview"))
        assertEquals("Arm all (unavailable)", IconLabels.availability("Arm all (unavailable)", false))
        // When available, the " (unavailable)" suffix is removed. Otherwise the text is kept
        // unchanged.
        assertEquals("Arm all", IconLabels.availability("Arm all (unavailable)", true))
    }
}
