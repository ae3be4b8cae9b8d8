package com.norvefen.rehla

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Pure distance/kinematics rules.
object TripMath {

    /**
     * Also feeds every distance, speed and jump rule below; 2*R is the haversine factor.
     */
    private const val EARTH_M = 6_371_000.0        // Earth radius (2*R scales to 12.7e6)
    private const val MAX_KMH = 250.0              // above this a fix is rejected

    // Haversine great-circle distance in meters.
    fun meters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dp = Math.toRadians(lat2 - lat1); val dl = Math.toRadians(lon2 - lon1)
        val a = sin(dp / 2) * sin(dp / 2) +
            cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        return (2 * EARTH_M) * atan2(sqrt(a), sqrt(1 - a))
    }

    /**
     * Meters per millisecond times 3600 gives km/h: 100 m over 10 000 ms is 36 km/h. A zero or
     * negative interval yields 0.
     */
    fun kmh(meters: Double, dtMillis: Long): Double =
        if (dtMillis <= 0) 0.0 else meters / dtMillis * 3_600.0

    fun rejectJump(meters: Double, dtMillis: Long): Boolean = kmh(meters, dtMillis) > MAX_KMH

    // Detects a fix whose position implies an implausible leap, either on its
    // own or compared with the reported speed.
    fun wildJump(meters: Double, dtMillis: Long, reportedKmh: Float): Boolean {
        // A zero or negative interval or displacement is never a jump.
        if (dtMillis <= 0 || meters <= 0.0) return false
        val impliedKmh = kmh(meters, dtMillis)
        if (impliedKmh > MAX_KMH) return true

        // Short intervals tolerate less.
        if (dtMillis < 4_000L && impliedKmh > 200.0) return true

        // A displacement under 8 seconds is rejected when the reported speed
        // is far lower than the implied one.
        if (dtMillis < 8_000L && impliedKmh > 40.0) {
            // A negative reported speed is treated as unknown and skips this comparison. E.g. 50 m
            // in 2 s implies 90 km/h, and a reported 30 is exceeded by more than 40.
            if (reportedKmh >= 0f && impliedKmh > reportedKmh + 40.0) return true
        }

        return false
    }

    // Prefer the reported speed; when it disagrees with the position-derived
    // speed by more than 25 km/h, take the lower of the two.
    fun trustedKmh(reportedKmh: Float, impliedKmh: Double, dtMillis: Long): Int {
        // With no usable interval only the reported speed exists, clamped to 0..160.
        if (dtMillis <= 0) return reportedKmh.coerceAtLeast(0f).toInt().coerceIn(0, 160)
        if (dtMillis >= 15_000L) {
            // Across a 15 s gap the implied speed is ignored; a reported speed outside 0..180
            // becomes 0.
            return if (reportedKmh >= 0 && reportedKmh <= 180f) reportedKmh.toInt() else 0
        }
        // A negative reported speed falls back to the implied one. E.g. reported 60 against
        // implied 90 is disputed, giving 60.
        val speed = if (reportedKmh >= 0) reportedKmh.toDouble() else impliedKmh
        val disputed = reportedKmh >= 0 && abs(speed - impliedKmh) > 25.0
        return (if (disputed) minOf(speed, impliedKmh) else speed).toInt().coerceIn(0, 220)
    }

    // Limits a rise to 22 km/h per reading (and 200 overall); drops pass through.
    fun smoothKmh(next: Int, previous: Int): Int {
        if (previous <= 0) return next.coerceIn(0, 200)
        if (next <= previous) return next.coerceAtLeast(0)
        return (previous + 22).coerceAtMost(200).coerceAtMost(next)
    }

    fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dl = Math.toRadians(lon2 - lon1)
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        var deg = Math.toDegrees(atan2(y, x))
        // Shifts atan2's -180..180 into 0..360.
        if (deg < 0.0) deg += 360.0
        return deg
    }

    fun offset(lat: Double, lon: Double, bearingDeg: Double, meters: Double): Pair<Double, Double> {
        val b = Math.toRadians(bearingDeg)
        // Flat approximation: 110 540 m per degree of latitude, 111 320*cos(lat) per degree of
        // longitude. The cosine floor of 0.2 keeps the longitude step finite near the poles.
        val dLat = cos(b) * meters / 110_540.0
        val dLon = sin(b) * meters / (111_320.0 * cos(Math.toRadians(lat)).coerceAtLeast(.2))
        return (lat + dLat) to (lon + dLon)
    }

    // Displacement eligible for the recorded distance. Long intervals accept
    // up to 100 m of accuracy; short ones keep the stricter 40 m rule.
    fun countableMeters(meters: Double, dtMillis: Long, accuracyMeters: Float): Double {
        if (meters <= 0.0 || dtMillis <= 0) return 0.0
        val k = kmh(meters, dtMillis)
        // Under 3 km/h counts as standing still: 10 m over 15 s is 2.4 km/h, giving 0.
        if (k < 3 || k > MAX_KMH) return 0.0
        val maxDrift = if (dtMillis >= 15_000L) 100f else 40f
        if (accuracyMeters > maxDrift) return 0.0
        return meters
    }

    /**
     * Same 15 s threshold that trustedKmh and countableMeters use.
     */
    fun isGap(dtMillis: Long): Boolean = dtMillis >= 15_000L
}
