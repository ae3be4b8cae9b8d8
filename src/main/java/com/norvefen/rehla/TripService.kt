/*
 * Turns each GPS fix into speed, odometer and trip distance, the speed limit in force and any
 * spoken over-speed warning, and publishes the result as a Snap through Live. onLocationChanged
 * does the main work: it drops impossible jumps, counts distance, opens and closes trips, mails
 * due parts, asks RoadHub for the limit and decides on a warning. The every-second tick repaints
 * between fixes from the last Snap, the last RoadHub answer and Store's lock, and flags a lost
 * fix. GPS updates and the tick both run on the main looper, so the in-memory fields are only
 * touched from one thread.
 */
package com.norvefen.rehla

import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * خدمة الرحلة: تأخذ نقاط GPS وتحسب منها السرعة والعداد والرحلة وحد السرعة والتحذير،
 * وتنشر كل ذلك في Live. وقت النقطة نفسها (Location.time) هو وقتها في كل القواعد.
 */
class TripService : Service(), LocationListener {
    /**
     * Main-looper handler: tick runs on the same thread as the location callbacks, which are also
     * requested on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var engine: EngineMonitor
    /**
     * Smoothed speed of the previous accepted fix; it feeds smoothing, AskSense.speedJump and the
     * next warning.
     */
    private var lastSpeed = 0
    /** elapsedRealtime of the last fix, 0 before the first one; only the fix-lost timer reads it. */
    private var lastFixClock = 0L
    /**
     * Fix time at which the current over-limit period began, 0 while not over; it lives only in
     * memory.
     */
    private var overSince = 0L
    /**
     * Fix time of the last spoken warning, 0 when none in the current over period; the banner
     * shows only once it is non-zero.
     */
    private var lastSpeak = 0L
    private var lastSnap = Snap()
    /** The road's answer at the last fix, null before the first one. */
    private var lastHere: RoadHub.Here? = null
    /** The engine hint last worked out, null before the first one. */
    private var lastHint: EngineHint? = null

    /**
     * Every second: repaints with the lock state and limit Store holds, and marks the fix lost
     * once none came for FIX_LOST_MS.
     */
    private val tick = object : Runnable {
        override fun run() {
            // Lost needs at least one accepted fix, so before the first fix the dashboard keeps
            // waiting instead of showing the fix as lost.
            val lost = lastFixClock > 0 && SystemClock.elapsedRealtime() - lastFixClock >= WarnRules.FIX_LOST_MS
            engine.pollSysfs()
            val locked = Store.limitLocked(this@TripService)
            // With no fix yet, the owner's stored limit stands in as a limit that does not come
            // from a road.
            val here = lastHere ?: RoadHub.Here(Store.speedLimit(this@TripService), false, null)
            // Copy keeps speed, position and trip values from the last fix; only the engine line,
            // the limit fields and fixLost are refreshed here.
            lastSnap = lastSnap.copy(fixLost = lost, engine = shownEngine(engine.hint(lastSnap.speed)),
                limitKmh = if (locked) Store.lockedLimit(this@TripService) else here.limit,
                limitFromRoad = !locked && here.fromRoad, limitPlace = if (locked) 0 else here.place,
                limitLocked = locked)
            Live.set(lastSnap)
            // Re-posts itself, so it repeats every second until onDestroy removes it.
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Store.ensure runs before any Store read in this method.
        Store.ensure(this)
        // The channel is created before startForeground, because the notification below names it.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.app_name)).build())
        startForeground(1, NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build())
        // engine must be set before the first tick, which is posted at the end of this method and
        // reads the lateinit field.
        engine = EngineMonitor(this)
        // The saved road pack and zones of the country, then the local votes and lines on top.
        val roads = File(filesDir, "roads")
        val country = Store.country(this)
        // A missing pack or zones file is skipped; RoadHub then answers from whatever it already
        // holds.
        File(roads, "$country.rmap").takeIf { it.exists() }
            ?.let { f -> FileInputStream(f).use { RoadHub.remember(RoadPack.read(it)) } }
        File(roads, "$country.zones").takeIf { it.exists() }
            ?.let { f -> FileInputStream(f).use { RoadHub.loadZones(it) } }
        RoadSync.loadLocal(this)
        AskSense.reset()
        val locked = Store.limitLocked(this)
        // The first Snap comes from stored trip and odometer values, so the dashboard shows them
        // before any fix arrives.
        lastSnap = Snap(
            tripOpen = Store.tripOpen(this), tripKm = Store.tripMeters(this) / 1000.0,
            tripStart = Store.tripStart(this), totalKm = Store.totalKm(this),
            limitKmh = if (locked) Store.lockedLimit(this) else Store.speedLimit(this),
            limitLocked = locked,
        )
        Live.set(lastSnap)
        MailCenter.kick(this)
        try {
            // Fixes are asked for every 1000 ms with no minimum distance, delivered on the main
            // looper.
            getSystemService(LocationManager::class.java)?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // no location permission: the dashboard keeps waiting for a fix
        }
        handler.postDelayed(tick, 1000L)
    }

    /**
     * START_STICKY lets the system restart the service after it kills it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Stops the tick first so it cannot run against a closed engine.
        handler.removeCallbacks(tick)
        getSystemService(LocationManager::class.java)?.removeUpdates(this)
        engine.close()
        super.onDestroy()
    }

    override fun onLocationChanged(loc: Location) {
        val now = loc.time
        val lat = loc.latitude
        val lon = loc.longitude
        // m/s to km/h, or -1 when the fix has no speed; for example 20 m/s gives 72 km/h.
        val reported = if (loc.hasSpeed()) loc.speed * 3.6f else -1f
        val prevLat = Store.lastLat(this)
        val prevLon = Store.lastLon(this)
        val lastFix = Store.lastFix(this)
        // dt is 0 on the very first stored fix, so no speed or distance can come from time.
        val dt = if (lastFix > 0) now - lastFix else 0L
        val meters = if (prevLat != null && prevLon != null) TripMath.meters(prevLat, prevLon, lat, lon) else 0.0
        // A leap no car can make is dropped whole; the previous point stays the reference.
        if (TripMath.wildJump(meters, dt, reported)) return
        // Set only after the jump check, so a dropped fix does not keep the fix-lost timer from
        // running.
        lastFixClock = SystemClock.elapsedRealtime()

        val speed = TripMath.smoothKmh(TripMath.trustedKmh(reported, TripMath.kmh(meters, dt), dt), lastSpeed)
        val hint = engine.hint(speed)
        val moving = speed >= EngineRules.MOVING_KMH
        // Distance is counted only when EngineRules.countsDistance accepts the shake-sensor state
        // and an ON hint.
        if (EngineRules.countsDistance(engine.hasShakeSensor, hint == EngineHint.ON)) {
            val counted = TripMath.countableMeters(meters, dt, loc.accuracy)
            // The odometer gets the counted distance even with no trip open; the fix that opens a
            // trip adds to the odometer only, because the trip distance is reset to 0 below.
            Store.addMeters(this, counted)
            // Distance across a tracking gap is kept apart from the trip's tracked distance.
            if (Store.tripOpen(this)) {
                if (TripMath.isGap(dt)) Store.addTripGap(this, counted)
                else Store.setTripMeters(this, Store.tripMeters(this) + counted)
            }
        }
        if (prevLat != null && prevLon != null) RoadHub.noteTravel(prevLat, prevLon, lat, lon, meters)
        // The new point and time are stored only after the jump check, so the next fix measures
        // from this one.
        Store.setLastPoint(this, lat, lon)
        Store.setLastFix(this, now)

        if (moving) {
            Store.setStopSince(this, 0L)
            // A trip opens on the first moving fix and all its per-trip counters are reset.
            if (!Store.tripOpen(this)) {
                Store.setTripOpen(this, true)
                Store.setTripStart(this, now)
                Store.setTripStartPoint(this, lat, lon)
                Store.setTripMeters(this, 0.0)
                Store.setTripGapMeters(this, 0.0)
                Store.setTripMax(this, 0)
            }
            if (speed > Store.tripMax(this)) Store.setTripMax(this, speed)
        } else if (Store.tripOpen(this)) {
            // stopSince keeps the first still fix, so later still fixes measure the whole stop
            // from it.
            if (Store.stopSince(this) <= 0L) Store.setStopSince(this, now)
            // The trip ends at stopSince, not now: with stopMinutes 3, a stop at T is closed by
            // the fix at T+180000 ms with end time T.
            if (now - Store.stopSince(this) >= Store.stopMinutes(this) * 60_000L) closeTrip(Store.stopSince(this), lat, lon)
        }
        mailDueParts(now)

        val locked = Store.limitLocked(this)
        val fromHeld = RoadHub.metersFromHeld(lat, lon)
        val here = RoadHub.here(lat, lon, moving, Store.speedLimit(this))
        val event = AskSense.speedJump(lastSpeed, speed) || AskSense.pathDeviation(fromHeld)
        // The question key comes from AskSense.decide, which gets a speed jump or path deviation,
        // the road's ask key and source, any road change and the lock.
        val ask = AskSense.decide(event, here.askKey, here.fromRoad, RoadHub.consumeRoadChange(), locked)
        val limit = if (locked) Store.lockedLimit(this) else here.limit
        lastHere = here

        // Strictly greater: 60 km/h under a 60 limit is not over.
        val over = speed > limit
        // Leaving the over state clears both timers, so the next over period speaks from the
        // start.
        if (!over) { Store.setWasOver(this, false); overSince = 0L; lastSpeak = 0L }
        else if (!Store.wasOver(this) || overSince == 0L) { Store.setWasOver(this, true); overSince = now }
        val line = "خفّف السرعة: $speed كم/س والحد $limit"
        if (over && WarnRules.shouldSpeak(now, lastSpeak, now - overSince)) {
            lastSpeak = now
            AlertSpeaker.speak(this, line)
        }
        lastSpeed = speed

        // A full new Snap, not a copy, so fixLost is cleared and the banner stays empty until a
        // warning has been spoken.
        lastSnap = Snap(
            speed = speed, lat = lat, lon = lon,
            tripOpen = Store.tripOpen(this), tripKm = Store.tripMeters(this) / 1000.0,
            tripStart = Store.tripStart(this),
            over = over, banner = if (over && lastSpeak > 0L) line else "",
            totalKm = Store.totalKm(this), engine = shownEngine(hint),
            limitKmh = limit, limitFromRoad = !locked && here.fromRoad, askKey = ask,
            limitPlace = if (locked) 0 else here.place, fixLost = false, limitLocked = locked,
        )
        Live.set(lastSnap)
    }

    /** A changed hint is shown; an unchanged one keeps what Live shows, such as PowerReceiver's OFF. */
    private fun shownEngine(hint: EngineHint): EngineHint =
        (if (hint == lastHint) Live.snap.engine else hint).also { lastHint = hint }

    /** Saves the trip that ended at [endMs] and mails its report to the owner. */
    private fun closeTrip(endMs: Long, lat: Double, lon: Double) {
        // Parts counted as due at the trip's end time; only their names go into the report.
        val due = Store.parts(this).filter { Store.partDue(this, it, endMs) }.map { it.name }
        // interrupted is true whenever any distance crossed a tracking gap.
        val trip = TripRecord(
            id = Store.newId(), startMs = Store.tripStart(this), endMs = endMs,
            meters = Store.tripMeters(this), gapMeters = Store.tripGapMeters(this),
            startLat = Store.tripStartLat(this), startLon = Store.tripStartLon(this),
            endLat = lat, endLon = lon,
            interrupted = Store.tripGapMeters(this) > 0.0, maxKmh = Store.tripMax(this),
        )
        Store.addTrip(this, trip)
        // Closing clears stopSince too, so the next still period starts a new stop.
        Store.setTripOpen(this, false)
        Store.setStopSince(this, 0L)
        MailCenter.enqueue(this, Store.email(this), "رحلة سيارتك — تقرير رحلة", TripReport.body(
            trip.startMs, trip.endMs, trip.meters, trip.maxKmh, trip.startLat, trip.startLon,
            trip.endLat, trip.endLon, trip.interrupted, due))
    }

    /** A due part is mailed to the owner at most once a day. */
    private fun mailDueParts(now: Long) {
        val to = Store.email(this)
        if (to.isBlank()) return
        // The day key comes from the fix time, formatted in the default time zone.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now))
        for (part in Store.parts(this)) {
            // A part whose stored mail day equals today's key is skipped, so each part is mailed
            // at most once per calendar day.
            if (!Store.partDue(this, part, now) || Store.partMailDay(this, part.id) == day) continue
            // The day is stored before the mail is queued.
            Store.setPartMailDay(this, part.id, day)
            // Locale.US keeps a dot in the one-decimal odometer.
            MailCenter.enqueue(this, to, "رحلة سيارتك — ${part.name}",
                "${part.name} يحتاج استبدال.\nالعداد: ${"%.1f".format(Locale.US, Store.totalKm(this))} كم")
        }
    }

    private companion object { const val CHANNEL = "trip" }
}
