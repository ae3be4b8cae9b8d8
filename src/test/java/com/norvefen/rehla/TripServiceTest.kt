/*
 * Drives TripService under Robolectric with GPS fixes fed through Host.Gps, each giving a time in
 * seconds, a position and a reported speed. It then checks Live.snap, the Store, the outbox,
 * speech and the dashboard. All fixes share one longitude, so each latitude step sets both the
 * distance and the implied speed the filters judge. The service starts either through a dashboard
 * and Host.startedService, or is built directly after fine location is granted.
 */
package com.norvefen.rehla

import android.Manifest
import android.view.View
import com.norvefen.rehla.Host.app
import com.norvefen.rehla.Host.text
import com.norvefen.rehla.ui.SpeedometerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TripServiceTest {
    /**
     * Here 0.0001 degree of latitude is about 11.1 m.
     */
    private val lon = 31.2357

    @Before fun fresh() = Host.fresh()

    private fun service(): TripService {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return Robolectric.buildService(TripService::class.java).create().get()
    }

    @Test
    fun driveShowsSpeedAndKmThenStopClosesTheTripAndMailsItsReport() {
        val dash = Host.dashboard()
        Host.startedService()
        Store.setEmail(app, "owner@example.com")
        val gps = Host.Gps()
        // 0.00015 degree a second is about 16.7 m/s, or 60 km/h as reported; twenty steps make
        // about 334 m.
        var lat = 30.0444
        for (s in 0..20) { gps.at(s.toDouble(), lat, lon, 60.0); lat += 0.00015 }
        assertEquals(60, dash.findViewById<SpeedometerView>(R.id.gauge).speed)
        assertTrue(Live.snap.tripKm > 0.3 && Store.totalKm(app) > 0.3)
        assertEquals(app.getString(R.string.trip_open, Live.snap.tripKm), text(dash, R.id.tripText))
        assertEquals(app.getString(R.string.odo_line, Store.totalKm(app)), dash.findViewById<SpeedometerView>(R.id.gauge).odometer)
        // three stop minutes, a fix every 10 s
        for (s in 30..220 step 10) gps.at(s.toDouble(), lat, lon, 0.0)
        // Stopped fixes from 30 s to 220 s close the trip. The 10 s break before them is under the
        // 15 s gap, and the trip is not marked interrupted.
        assertEquals(app.getString(R.string.trip_closed), text(dash, R.id.tripText))
        val trip = Store.trips(app).single()
        assertEquals(60, trip.maxKmh)
        assertFalse(trip.interrupted)
        assertTrue(Host.outbox().contains("owner@example.com") && Host.outbox().contains("أعلى سرعة: 60 "))
        val log = Robolectric.buildActivity(TripsActivity::class.java).setup().get()
        assertTrue(Host.views(log.window.decorView).any { it is android.widget.TextView && it.text.contains("60") })
    }

    @Test
    fun aWildJumpIsIgnoredAndTheNextFixCounts() {
        service()
        val gps = Host.Gps()
        gps.at(0.0, 30.0444, lon, 60.0)
        gps.at(1.0, 30.04455, lon, 60.0)
        val km = Store.totalKm(app)
        gps.at(2.0, 30.0944, lon, 60.0)   // 5.5 km in a second
        // The jump is dropped: the position and the total stay at the last good fix.
        assertEquals(30.04455, Live.snap.lat!!, 1e-9)
        assertEquals(km, Store.totalKm(app), 0.0)
        // This point is 16.7 m from the last good fix, reached in one second, so distance counts
        // again.
        gps.at(3.0, 30.0447, lon, 60.0)
        assertTrue(Store.totalKm(app) > km)
    }

    @Test
    fun distanceAcrossAGapIsKeptApartAndMarksTheTripInterrupted() {
        Store.ensure(app)
        // With one stop minute, the trip closes 60 s after the car stops.
        Store.setStopMinutes(app, 1)
        service()
        val gps = Host.Gps()
        gps.at(0.0, 30.0444, lon, 60.0)
        gps.at(1.0, 30.04455, lon, 60.0)
        gps.at(21.0, 30.0474, lon, 60.0)   // 20 s without a fix, 317 m on
        // The 317 m across the 20 s break are kept as gap meters.
        assertTrue(Store.tripGapMeters(app) > 300)
        gps.at(22.0, 30.0474, lon, 0.0)
        // At 60 s, after 38 s stopped, the trip is still open. At 82 s, 60 s after the stop at 22
        // s, it closes.
        gps.at(60.0, 30.0474, lon, 0.0)
        assertTrue(Store.tripOpen(app))
        gps.at(82.0, 30.0474, lon, 0.0)
        val trip = Store.trips(app).single()
        assertTrue(trip.interrupted)
        // The trip ends at the first stopped fix, 22 s after its start.
        assertEquals(22_000L, trip.endMs - trip.startMs)
    }

    @Test
    fun aDuePartIsMailedToTheOwnerOnceADay() {
        Store.ensure(app)
        Store.setEmail(app, "owner@example.com")
        Store.setTotalKm(app, 6000.0)
        service()
        val gps = Host.Gps()
        gps.at(0.0, 30.0444, lon, 0.0)
        gps.at(10.0, 30.0444, lon, 0.0)
        // Two fixes 10 s apart yield one engine-oil mail, not two.
        assertEquals(1, Regex("رحلة سيارتك — زيت المحرك").findAll(Host.outbox()).count())
        assertFalse(Host.outbox().contains("زيت الفتيس"))
    }

    @Test
    fun overTheLimitWarnsAfterFourSecondsAndAgainAfter45() {
        Store.ensure(app)
        // 0.0002 degree a second is about 22 m/s, or 80 km/h, against the limit of 50.
        Store.setSpeedLimit(app, 50)
        service()
        val gps = Host.Gps()
        var lat = 30.0444
        fun drive(until: Int, from: Int) { for (s in from..until) { gps.at(s.toDouble(), lat, lon, 80.0); lat += 0.0002 } }
        drive(3, 0)
        assertTrue(Live.snap.over)
        assertEquals("", Live.snap.banner)
        // Four seconds after going over at 0 s, the banner shows and is spoken. At 49 s, 45 s
        // later, it is spoken again.
        drive(4, 4)
        assertTrue(Live.snap.banner.contains("80") && Live.snap.banner.contains("50"))
        assertEquals(Live.snap.banner, Host.spoken())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.clearLastSpokenText()
        drive(48, 5)
        assertNull(tts.lastSpokenText)
        assertTrue(Store.wasOver(app))
        drive(49, 49)
        assertEquals(Live.snap.banner, tts.lastSpokenText)
        gps.at(50.0, lat - 0.0001, lon, 40.0)
        assertFalse(Live.snap.over || Store.wasOver(app))
        assertEquals("", Live.snap.banner)
    }

    @Test
    fun silenceFor15SecondsShowsTheSignalLost() {
        val dash = Host.dashboard()
        Host.startedService()
        val gps = Host.Gps()
        gps.at(0.0, 30.0444, lon, 30.0)
        // After 14 s of silence the fix is not yet lost; after 16 s it is.
        Host.pass(14_000)
        assertFalse(Live.snap.fixLost)
        Host.pass(2_000)
        assertTrue(Live.snap.fixLost)
        assertEquals(app.getString(R.string.fix_lost), text(dash, R.id.placeText))
        gps.at(17.0, 30.0445, lon, 30.0)
        assertFalse(Live.snap.fixLost)
    }

    @Test
    fun theSavedRoadPackGivesTheRoadLimitAndALockOverridesIt() {
        File(app.filesDir, "roads").mkdirs()
        File(app.filesDir, "roads/EG.rmap").writeBytes(
            Host.rmap("EG", 1L to doubleArrayOf(30.0440, lon, 30.0540, lon), speed = 80))
        val dash = Host.dashboard()
        Host.startedService()
        val gps = Host.Gps()
        gps.at(0.0, 30.0450, lon, 60.0)
        gps.at(1.0, 30.04515, lon, 60.0)
        assertEquals(app.getString(R.string.limit_road, 80), text(dash, R.id.limitText))
        assertEquals(View.GONE, dash.findViewById<View>(R.id.limitAsk).visibility)
        // The lock at 70 takes over at the next fix.
        Store.setLimitLock(app, true, 70)
        gps.at(2.0, 30.0453, lon, 60.0)
        assertEquals(app.getString(R.string.limit_locked, 70), text(dash, R.id.limitText))
    }

    @Test
    fun anUnknownRoadAsksAfterASpeedJump() {
        val dash = Host.dashboard()
        Host.startedService()
        val gps = Host.Gps()
        // Steps of 0.00005 degree a second are about 20 km/h. The next step, 0.00012 degree with
        // 42 reported, is the jump that opens the "new" question.
        gps.at(0.0, 30.0444, lon, 20.0)
        gps.at(1.0, 30.04445, lon, 20.0)
        assertNull(Live.snap.askKey)
        gps.at(2.0, 30.04457, lon, 42.0)
        assertEquals("new", Live.snap.askKey)
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.limitAsk).visibility)
        // While the question is open, the limit line shows the owner's 120.
        assertEquals(app.getString(R.string.limit_owner, 120), text(dash, R.id.limitText))
    }
}
