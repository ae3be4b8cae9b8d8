/*
 * Snaps a position to the closest road segment and judges when a match may switch segments, using
 * a flat metric approximation of latitude and longitude. nearest ranks candidates by
 * metersToSegment plus a heading penalty from segmentBearing and undirectedDelta. sameCarriageway
 * and continues compare way ids, headings and endpointGap to decide whether a new segment is the
 * same road. cellKey buckets positions into a 0.05 degree grid.
 */
package com.norvefen.rehla

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot

/** Matches positions to road segments. */
object RoadMatch {

    fun metersToSegment(lat: Double, lon: Double, seg: RoadSeg): Double {
        // Local flat projection turns degrees into meters, with longitude shrunk by cos of the
        // query latitude, so x and y are meters measured from the segment's first end.
        val kx = 111_320.0 * cos(Math.toRadians(lat))
        val ky = 110_540.0
        val px = (lon - seg.lon1) * kx
        val py = (lat - seg.lat1) * ky
        val vx = (seg.lon2 - seg.lon1) * kx
        val vy = (seg.lat2 - seg.lat1) * ky
        val lenSq = vx * vx + vy * vy
        // A segment shorter than one meter is treated as a point, which also avoids dividing by a
        // near-zero length.
        if (lenSq <= 1.0) return hypot(px, py)
        // t is the point's projection along the segment, clamped so points past either end measure
        // to that endpoint; for example t = 1.4 becomes 1 and the distance is to the second end.
        val t = ((px * vx + py * vy) / lenSq).coerceIn(0.0, 1.0)
        return hypot(px - t * vx, py - t * vy)
    }

    /** Nearest segment within [maxMeters]; an optional heading penalises segments not aligned with it. */
    fun nearest(
        lat: Double,
        lon: Double,
        segs: List<RoadSeg>,
        maxMeters: Double = 80.0,
        bearingDeg: Double? = null,
    ): RoadSeg? {
        var best: RoadSeg? = null
        // Starting at maxMeters means a misaligned segment, carrying the 55 penalty, wins only
        // within maxMeters minus 55, which is 25 m by default; <= lets a later segment win a tie,
        // and null is returned when nothing qualifies.
        var bestScore = maxMeters
        for (seg in segs) {
            val d = metersToSegment(lat, lon, seg)
            if (d > maxMeters) continue
            val penalty = if (bearingDeg != null &&
                undirectedDelta(bearingDeg, segmentBearing(seg)) > 40.0
            ) 55.0 else 0.0
            val score = d + penalty
            if (score <= bestScore) {
                bestScore = score
                best = seg
            }
        }
        return best
    }

    fun segmentBearing(seg: RoadSeg): Double {
        val dLat = seg.lat2 - seg.lat1
        val dLon = (seg.lon2 - seg.lon1) * cos(Math.toRadians(seg.lat1))
        // atan2(east, north) gives a compass bearing, 0 north and 90 east, shifted into 0 until
        // 360.
        var deg = Math.toDegrees(atan2(dLon, dLat))
        if (deg < 0) deg += 360.0
        return deg
    }

    fun undirectedDelta(a: Double, b: Double): Double {
        // Folds into 0..90 ignoring travel direction: 10 and 200 give 190, then 170, then 10, so
        // opposite headings count as aligned.
        var d = abs(a - b) % 360.0
        if (d > 180.0) d = 360.0 - d
        if (d > 90.0) d = 180.0 - d
        return d
    }

    // Grid cell of 0.05 degrees, row in the high 32 bits and column in the low 32 bits.
    fun cellKey(lat: Double, lon: Double): Long {
        val cy = floor(lat / 0.05).toLong()
        val cx = floor(lon / 0.05).toLong()
        // Masking the column keeps a negative longitude's sign bits out of the row half; lat 24.71
        // and lon -0.03 give row 494 and column -1.
        return (cy shl 32) xor (cx and 0xFFFFFFFFL)
    }

    fun wayId(seg: RoadSeg): String = seg.key.substringBefore(':')

    fun sameCarriageway(from: RoadSeg, to: RoadSeg): Boolean {
        val fw = wayId(from)
        val tw = wayId(to)
        if (fw == tw) return true
        // Different ways: match by heading and endpoint proximity.
        if (undirectedDelta(segmentBearing(from), segmentBearing(to)) > 28.0) return false
        return endpointGap(from, to) <= 12.0
    }

    fun continues(from: RoadSeg, to: RoadSeg, lat: Double, lon: Double): Boolean {
        // A segment of the same way is always accepted, with no distance check.
        if (wayId(from) == wayId(to)) return true
        if (!sameCarriageway(from, to)) return false
        // Same physical road: hand over once the car has moved off the old segment.
        return metersToSegment(lat, lon, from) > 25.0
    }

    fun endpointGap(a: RoadSeg, b: RoadSeg): Double {
        val pa = listOf(a.lat1 to a.lon1, a.lat2 to a.lon2)
        val pb = listOf(b.lat1 to b.lon1, b.lat2 to b.lon2)
        var best = Double.MAX_VALUE
        for ((alat, alon) in pa) {
            for ((blat, blon) in pb) {
                // Keeps the smallest of the four end-to-end distances from TripMath.meters.
                TripMath.meters(alat, alon, blat, blon).let { if (it < best) best = it }
            }
        }
        return best
    }
}
