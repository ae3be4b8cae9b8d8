/*
 * Checks the rule objects on the plain JVM: fix filtering, engine guessing, warning timing,
 * asking, voting, road and zone lookup, pack reading and oil life. AskSense and RoadHub keep state
 * between calls, so their checks reset or load that state first and must run in the order written.
 */
package com.norvefen.rehla

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/** The rules under the jobs, on the plain JVM. */
class RulesTest {
    @Test
    fun fixRulesRejectLeapsTrustTheLowerSpeedAndCountOnlyRealDistance() {
        // Worked by hand: 5000 m in 60 s is 83.3 m/s, or 300 km/h, and 60 m in one second is 216
        // km/h.
        assertTrue(TripMath.wildJump(5000.0, 60_000, 50f))     // 300 km/h
        assertTrue(TripMath.wildJump(60.0, 1000, 210f))        // 216 km/h within 4 s
        assertTrue(TripMath.wildJump(50.0, 2000, 30f))         // 90 implied against 30 reported
        assertFalse(TripMath.wildJump(50.0, 2000, -1f))        // no reported speed to compare
        assertFalse(TripMath.wildJump(50.0, 0, 30f))
        // With 90 reported, the lower 60 is trusted. With none reported (-1), the 90 is taken.
        // Over 20 s, longer than the 15 s gap, the result is 0.
        assertEquals(60, TripMath.trustedKmh(90f, 60.0, 2000))
        assertEquals(90, TripMath.trustedKmh(-1f, 90.0, 2000))
        assertEquals(0, TripMath.trustedKmh(190f, 20.0, 20_000))
        // The rule is not symmetric: (100, 40) lands between its inputs at 62, while (10, 80)
        // returns its first argument unchanged.
        assertEquals(62, TripMath.smoothKmh(100, 40))
        assertEquals(10, TripMath.smoothKmh(10, 80))
        assertEquals(0.0, TripMath.countableMeters(10.0, 15_000, 5f), 0.0)
        assertEquals(0.0, TripMath.countableMeters(100.0, 5_000, 60f), 0.0)
        assertEquals(400.0, TripMath.countableMeters(400.0, 20_000, 60f), 0.0)
        assertTrue(TripMath.isGap(15_000) && !TripMath.isGap(14_999))
    }

    @Test
    fun engineIsGuessedFromShakeMovementOrVoltage() {
        // With a shake sensor that feels nothing, moving reads OFF, yet standing at 13 800 mV
        // reads ON. Without the sensor, 12 000 mV while moving is ON, 12 500 standing is OFF and
        // 13 000 standing is KEY.
        assertEquals(EngineHint.OFF, EngineRules.decide(moving = true, carMillivolts = null, vibrating = false, hasShakeSensor = true))
        assertEquals(EngineHint.ON, EngineRules.decide(moving = false, carMillivolts = 13800, vibrating = false, hasShakeSensor = true))
        assertEquals(EngineHint.ON, EngineRules.decide(moving = true, carMillivolts = 12000, vibrating = false))
        assertEquals(EngineHint.OFF, EngineRules.decide(moving = false, carMillivolts = 12500, vibrating = false))
        assertEquals(EngineHint.KEY, EngineRules.decide(moving = false, carMillivolts = 13000, vibrating = false))
        assertEquals(13800, EngineRules.carMillivoltsFromRaw(13_800_000))
        assertNull(EngineRules.carMillivolts(4200))
        // Sixteen samples cycling 0.3, 0.4 and 0.5 count as engine shake; twelve at 0.01 followed
        // by four spikes of 2 do not.
        assertTrue(EngineRules.engineShake(List(16) { 0.3f + (it % 3) * 0.1f }))
        assertFalse(EngineRules.engineShake(List(12) { 0.01f } + listOf(2f, 2f, 2f, 2f)))
        assertFalse(EngineRules.countsDistance(hasShakeSensor = true, engineOn = false))
        assertTrue(EngineRules.countsDistance(hasShakeSensor = false, engineOn = false))
    }

    @Test
    fun warningsHoldThenRepeatAndQuestionsFollowTheirPhase() {
        // The first warning needs the third argument at 4 000; 3 999 stays silent.
        assertFalse(WarnRules.shouldSpeak(10_000, 0, 3_999))
        assertTrue(WarnRules.shouldSpeak(10_000, 0, 4_000))
        // Repeats wait 45 s: after a warning at 10 000, the call at 50 000 is silent and the one
        // at 55 000 speaks.
        assertFalse(WarnRules.shouldSpeak(50_000, 10_000, 40_000))
        assertTrue(WarnRules.shouldSpeak(55_000, 10_000, 45_000))

        // AskSense keeps an open question between calls, so it is reset here, and markDone below
        // ends the one held by "7:0".
        AskSense.reset()
        assertTrue(AskSense.speedJump(20, 40) && !AskSense.speedJump(10, 40) && !AskSense.speedJump(30, 45))
        assertTrue(AskSense.pathDeviation(45.0) && !AskSense.pathDeviation(null))
        assertNull(AskSense.decide(false, "new", false, false, false))
        assertNull(AskSense.decide(true, null, fromRoad = true, roadChanged = false, locked = false))
        assertNull(AskSense.decide(true, "new", false, false, locked = true))
        assertEquals("smart", AskSense.decide(true, null, fromRoad = true, roadChanged = true, locked = false))
        assertEquals("7:0", AskSense.decide(false, "7:0", false, false, false))   // still asking
        AskSense.markDone()
        assertNull(AskSense.decide(false, "7:0", false, false, false))
    }

    @Test
    fun votesNeedAStrongMajorityAndTenDevicesToStopAsking() {
        fun v(d: String, s: Int, at: Long = 0) = SpeedVote(d, s, at)
        assertEquals(VoteOutcome(null, true), VoteRules.outcome(emptyList()))
        assertEquals(VoteOutcome(60, true), VoteRules.outcome(listOf(v("a", 60, 1), v("b", 80, 2))))
        assertEquals(80, VoteRules.outcome(listOf(v("a", 60, 1), v("a", 80, 2))).speed)   // a device's latest vote
        // Four of five devices (80 %) carry 80. Three of five (60 %) do not, and the lower 60 is
        // returned, as in the even two-device split above.
        assertEquals(80, VoteRules.outcome(List(4) { v("d$it", 80, 10L + it) } + v("x", 60, 1)).speed)
        assertEquals(60, VoteRules.outcome(List(3) { v("d$it", 80, 10L + it) } + List(2) { v("x$it", 60, 1) }).speed)
        assertEquals(VoteOutcome(80, false), VoteRules.outcome(List(10) { v("d$it", 80) }))
        assertEquals(80, CityRules.limit(80, 40))
        assertEquals(40, CityRules.limit(50, 40))
        assertEquals(60, CityRules.limit(null, 60))
        assertNull(CityRules.limit(null, 0))
    }

    @Test
    fun roadHubKeepsItsRoadUntilAnotherIsSeenThreeTimesAndZonesGiveThePlace() {
        // Two northward segments about 1.1 km long: 1:0 at 80 on longitude 31.0, and 2:0 at 50
        // about 29 m east of it.
        RoadHub.remember(listOf(RoadSeg("1:0", 80, 30.0, 31.0, 30.01, 31.0), RoadSeg("2:0", 50, 30.0, 31.0003, 30.01, 31.0003)))
        RoadHub.replaceVotes(emptyMap())
        RoadHub.hush(Double.NaN, Double.NaN)
        RoadHub.noteTravel(30.0, 31.0, 30.001, 31.0, 111.0)
        assertEquals(RoadHub.Here(80, true, null), RoadHub.here(30.001, 31.0, true, 120))
        RoadHub.consumeRoadChange()
        // Fixes about a metre from 2:0 keep 80 twice. The third switches to 50, and the change is
        // reported exactly once.
        repeat(2) { assertEquals(80, RoadHub.here(30.002 + it * 0.0001, 31.00029, true, 120).limit) }
        assertEquals(50, RoadHub.here(30.0023, 31.00029, true, 120).limit)
        assertTrue(RoadHub.consumeRoadChange() && !RoadHub.consumeRoadChange())

        fun zones(version: Int, slow: Int) = ByteArrayOutputStream().also { DataOutputStream(it).apply {
            write("ZMAP".toByteArray()); writeShort(version); writeInt(0); writeInt(1); writeInt(slow) } }.toByteArray()
        // The key puts floor(lat / 0.002) in the high 16 bits and the low 16 bits of floor(lon /
        // 0.002) below it: 15 250 and 15 750 here.
        val cell = (Math.floor(30.5001 / 0.002).toInt() shl 16) xor (Math.floor(31.5001 / 0.002).toInt() and 0xFFFF)
        RoadHub.loadZones(zones(1, cell).inputStream())
        assertEquals(RoadHub.Here(40, false, null, 2), RoadHub.here(30.5001, 31.5001, true, 120))
        RoadHub.loadZones(zones(2, 0).inputStream())   // another version is refused; the zones stay
        assertEquals(40, RoadHub.zoneAt(30.5001, 31.5001))
        assertEquals(RoadHub.Here(100, false, "new"), RoadHub.here(29.0, 30.0, true, 100))
        RoadHub.loadZones(zones(1, 0).inputStream())
    }

    @Test
    fun roadPackRefusesOtherFilesAndKeepsWhatATruncatedOneHolds() {
        // The pack holds RMAP, a short 1, a two-byte length with EG, and a count of 2. Then come
        // one full segment, with coordinates in millionths of a degree, and a second segment cut
        // off after its first long.
        val bytes = ByteArrayOutputStream().also { DataOutputStream(it).apply {
            write("RMAP".toByteArray()); writeShort(1); writeShort(2); write("EG".toByteArray()); writeInt(2)
            writeLong(9); writeShort(3); writeShort(70); listOf(30_000_000, 31_000_000, 30_010_000, 31_000_000).forEach { writeInt(it) }
            writeLong(10) } }.toByteArray()
        assertEquals(listOf(RoadSeg("9:3", 70, 30.0, 31.0, 30.01, 31.0)), RoadPack.read(bytes.inputStream()))
        assertTrue(RoadPack.read("ZMAP0000000000000".toByteArray().inputStream()).isEmpty())
    }

    @Test
    fun oilLifeWarnsNearTheEndAndTheEngineComesFirst() {
        val day = 86_400_000L
        val engine = Part("oil_engine", "زيت المحرك", 5000, 180, 0.0, day)
        val gear = Part("oil_gear", "زيت الفتيس", 40000, 365, 0.0, day)
        // At 4200 km on the day of the change, 800 km and 180 days remain. That is 16 % of the
        // 5000 km, close enough to the end to warn.
        assertEquals(OilLife(800, 180, 16, overdue = false, warn = true), OilLifeRules.of(engine, 4200.0, day))
        assertTrue(OilLifeRules.of(gear, 100.0, day * 400).overdue)
        // Both parts are due at day 400, and engine oil is returned even though it is listed
        // second.
        assertEquals(engine, OilLifeRules.duePart(listOf(gear, engine), 4900.0, day * 400))
        assertNull(OilLifeRules.duePart(listOf(gear, engine), 100.0, day * 2))
        assertEquals("1234.5", Digits.western("١٬٢٣٤٫٥"))
    }
}
