/*
 * Buckets road segments into grid cells by their endpoints, so a fix is matched only against
 * nearby segments. The constructor fills the buckets once, and nearest() gathers the 3x3 block of
 * cells around a fix and passes them to RoadMatch.nearest.
 */
package com.norvefen.rehla

import kotlin.math.floor

class RoadIndex(segs: List<RoadSeg>) {
    private val cells = HashMap<Long, MutableList<RoadSeg>>()
    init {
        // A segment is listed under each endpoint's cell, or once when both ends share a cell.
        for (s in segs) listOf(
            RoadMatch.cellKey(s.lat1, s.lon1),
            RoadMatch.cellKey(s.lat2, s.lon2)
        ).distinct().forEach { cells.getOrPut(it) { mutableListOf() }.add(s) }
    }
    fun nearest(lat: Double, lon: Double, bearingDeg: Double? = null): RoadSeg? {
        val span = 0.05
        val cy = floor(lat / span).toInt()
        val cx = floor(lon / span).toInt()
        val near = mutableListOf<RoadSeg>()
        for (dy in -1..1) for (dx in -1..1)
            // Each probe point sits 0.001 degrees past the lower corner of one of the 0.05-degree
            // cells around the fix, away from its edge.
            cells[RoadMatch.cellKey((cy + dy) * span + 0.001, (cx + dx) * span + 0.001)]?.let { near += it }
        return RoadMatch.nearest(lat, lon, near, bearingDeg = bearingDeg)
    }
}
