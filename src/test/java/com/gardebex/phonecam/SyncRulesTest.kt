/*
 * Checks by example the limits of the synchronised-take rules: each test builds its own
 * ClockEstimate or WarmTake, or calls the static checks of ArmLease, TakeWire, SharedTakeMetadata,
 * ProjectSnapshot and Protocol, and asserts results at and just past each boundary. Tests share
 * only the two immutable fixtures, project and shared. The warm-take test depends on call order: a
 * take is begun, marked ready with the current generation, started, then committed and reset with
 * that generation.
 */
package com.gardebex.phonecam

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that synchronised takes rest on: clocks, the warm take, the arm lease and the take contract. */
class SyncRulesTest {
    @Test
    fun clockEstimateKeepsTheFastestExchangeAndIsUsableOnlyWhileFreshAndTight() {
        val clock = ClockEstimate()
        // A reply received at 90, before the request left at 100, is refused.
        assertFalse(clock.observe(100.0, 160.0, 165.0, 90.0))
        // The remote side cannot send at 155 before it received at 160.
        assertFalse(clock.observe(100.0, 160.0, 155.0, 125.0))
        assertFalse(clock.observe(100.0, 160.0, 165.0, 700.0))
        assertTrue(clock.observe(100.0, 160.0, 165.0, 125.0))
        // 50 equals ((160 - 100) + (165 - 125)) / 2, with a round trip of 25 - 5 = 20.
        assertEquals(50.0, clock.offset, 1e-9)
        // This exchange has a round trip of 99 - 1 = 98 and on its own would give an offset of
        // (100 + 2) / 2 = 51.
        assertTrue(clock.observe(200.0, 300.0, 301.0, 299.0))
        // A slower exchange does not replace the best one while it is fresh.
        assertEquals(50.0, clock.offset, 1e-9)
        // Not usable at 400 although the kept exchange, received at 125, is only 275 old.
        assertFalse(clock.usable(400.0))
        assertTrue(clock.observe(1_000.0, 1_060.0, 1_065.0, 1_025.0))
        assertTrue(clock.usable(1_100.0))
        // 12,001 after the last receipt at 1,025 is past the freshness limit.
        assertFalse(clock.usable(1_025.0 + 12_001))
        val slow = ClockEstimate()
        // Three exchanges with round trips of 200, the last received at 2,200: fresh at 2,300 yet
        // not usable.
        repeat(3) { slow.observe(it * 1_000.0, it * 1_000.0 + 100, it * 1_000.0 + 100, it * 1_000.0 + 200) }
        assertFalse(slow.usable(2_300.0))
    }

    @Test
    fun warmTakeAcceptsOneOwnerAndStartsOnlyInsideItsWindow() {
        val warm = WarmTake()
        // An empty owner is answered BUSY, just as a second owner is.
        assertEquals(WarmTake.Begin.BUSY, warm.begin("", "t"))
        assertEquals(WarmTake.Begin.NEW, warm.begin("dir", "t1"))
        assertEquals(WarmTake.Begin.DUPLICATE, warm.begin("dir", "t1"))
        assertEquals(WarmTake.Begin.BUSY, warm.begin("other", "t2"))
        // Before markReady no start is accepted, whatever its timing.
        assertEquals(WarmTake.Start.REJECTED, warm.acceptStart("dir", "t1", 2_000.0, 1_000.0))
        assertFalse(warm.markReady(warm.generation - 1))
        assertTrue(warm.markReady(warm.generation))
        // The third argument must exceed the fourth by at least 300; here 299 is refused, 300 is
        // accepted below, and 5,001 is too much.
        assertEquals(WarmTake.Start.REJECTED, warm.acceptStart("dir", "t1", 1_299.0, 1_000.0))
        assertEquals(WarmTake.Start.REJECTED, warm.acceptStart("dir", "t1", 6_001.0, 1_000.0))
        assertEquals(WarmTake.Start.REJECTED, warm.acceptStart("other", "t1", 2_000.0, 1_000.0))
        assertEquals(WarmTake.Start.FIRST, warm.acceptStart("dir", "t1", 1_300.0, 1_000.0))
        // Repeating the accepted start time is a duplicate even with a lead of only 200; any other
        // time after the first start is refused.
        assertEquals(WarmTake.Start.DUPLICATE, warm.acceptStart("dir", "t1", 1_300.0, 1_100.0))
        assertEquals(WarmTake.Start.REJECTED, warm.acceptStart("dir", "t1", 1_400.0, 1_100.0))
        val token = warm.generation
        assertTrue(warm.commit(token))
        assertTrue(warm.reset(token))
        // After reset the same generation no longer commits.
        assertFalse(warm.commit(token))
        assertEquals(WarmTake.Phase.IDLE, warm.phase)
    }

    @Test
    fun armLeaseHoldsOnlyWhileEveryCameraAnsweredWithinThreeSeconds() {
        assertTrue(ArmLease.valid(10_000.0, 60_000.0, doubleArrayOf()))
        assertTrue(ArmLease.valid(10_000.0, 60_000.0, doubleArrayOf(9_000.0, 7_000.0)))
        // An answer 3,001 before now breaks the lease; 3,000 keeps it.
        assertFalse(ArmLease.valid(10_000.0, 60_000.0, doubleArrayOf(9_000.0, 6_999.0)))
        assertFalse(ArmLease.valid(10_000.0, 60_000.0, doubleArrayOf(10_001.0)))
        // The lease has ended once now reaches its end time.
        assertFalse(ArmLease.valid(60_000.0, 60_000.0, doubleArrayOf(59_999.0)))
        assertFalse(ArmLease.valid(Double.NaN, 60_000.0, doubleArrayOf()))
    }

    private val project = ProjectSnapshot("0f8fad5b-d9cb-469f-a165-70867728950e", "Wedding", 2)
    private val shared = SharedTakeMetadata("2026-12-16T10:00:00Z", "dir", "30/1")

    @Test
    fun anAcknowledgementMatchesOnlyThePreparationItFroze() {
        val frozen = TakeWire.freeze("t1", "dir", "cmd", project, shared, "9b2c6f7e-3f7a-4d57-9a56-2c7a5d6e1f00") { 12.5 }
        assertFalse(frozen.has("requestId"))
        val ack = TakeWire.acknowledgement(frozen, true, "")
        assertTrue(TakeWire.matchesAcknowledgement(ack, "dir", "cmd", project, shared))
        assertFalse(TakeWire.matchesAcknowledgement(ack, "other", "cmd", project, shared))
        assertFalse(TakeWire.matchesAcknowledgement(ack, "dir", "cmd2", project, shared))
        assertFalse(TakeWire.matchesAcknowledgement(ack, "dir", "cmd", project.copy(projectRevisionAtCapture = 3), shared))
        assertFalse(TakeWire.matchesAcknowledgement(ack, "dir", "cmd", project, null))
        // A ready flag sent as the string "true" rather than a boolean does not match.
        assertFalse(TakeWire.matchesAcknowledgement(JSONObject(ack.toString()).put("ready", "true"), "dir", "cmd", project, shared))
        // A refusal built with no frozen preparation does not match.
        assertFalse(TakeWire.matchesAcknowledgement(TakeWire.acknowledgement(null, false, "busy"), "dir", "cmd", project, shared))
        assertThrows(IllegalArgumentException::class.java) { TakeWire.acknowledgement(JSONObject(), true, "") }
        assertThrows(IllegalArgumentException::class.java) { TakeWire.freeze("t1", "dir", "cmd", null, null) { -1.0 } }
        // A take id with a leading space is refused.
        assertThrows(IllegalArgumentException::class.java) { TakeWire.prepare(" t1", "dir", "cmd", null, null) }
    }

    @Test
    fun aStartMayConfirmButNeverReplaceThePreparedContract() {
        // A start may omit the shared metadata or repeat it exactly.
        TakeWire.validateSharedStart(JSONObject(), shared)
        TakeWire.validateSharedStart(shared.put(JSONObject()), shared)
        assertThrows(IllegalArgumentException::class.java) {
            TakeWire.validateSharedStart(shared.copy(timelineFPS = "25/1").put(JSONObject()), shared)
        }
        // A null project matches only when the start did not provide one.
        assertTrue(ProjectSnapshot.matches(project, null, provided = false))
        assertFalse(ProjectSnapshot.matches(project, null, provided = true))
        assertTrue(TakeWire.samePreparation(project, "cmd", shared, project, "cmd", shared))
        assertFalse(TakeWire.samePreparation(project, "cmd", shared, project, "cmd2", shared))
    }

    @Test
    fun sharedMetadataIsAllOrNothingAndStrict() {
        assertNull(SharedTakeMetadata.read(JSONObject()))
        assertEquals(shared, SharedTakeMetadata.read(shared.put(JSONObject())))
        // A lone createdAt throws rather than giving partial metadata.
        assertThrows(IllegalArgumentException::class.java) { SharedTakeMetadata.read(JSONObject().put("createdAt", shared.createdAt)) }
        assertThrows(IllegalArgumentException::class.java) { SharedTakeMetadata.read(shared.copy(createdAt = "2026-13-01T00:00:00Z").put(JSONObject())) }
        // 29/1 is refused while the fixture's 30/1 reads back.
        assertThrows(IllegalArgumentException::class.java) { SharedTakeMetadata.read(shared.copy(timelineFPS = "29/1").put(JSONObject())) }
    }

    @Test
    fun startTakeAloneCarriesTheDirectorAndProject() {
        // Protocol.command returns text, parsed here to reach its payload.
        val start = JSONObject(Protocol.command("dir", Protocol.Command("START_TAKE", "t1", 5, "cam", project = project))).getJSONObject("payload")
        assertEquals("dir", start.getString("directorId"))
        assertEquals("Wedding", start.getString("projectNameAtCapture"))
        val stop = JSONObject(Protocol.command("dir", Protocol.Command("STOP_TAKE", "t1", project = project))).getJSONObject("payload")
        assertFalse(stop.has("directorId") || stop.has("projectId"))
    }
}
