package com.norvefen.rehla

// One recorded journey; distance across tracking gaps is kept separately
// in [gapMeters].
data class TripRecord(
    val id: String,
    val startMs: Long,
    val endMs: Long,
    val meters: Double,
    val gapMeters: Double,
    val startLat: Double?,
    val startLon: Double?,
    val endLat: Double?,
    val endLon: Double?,
    val interrupted: Boolean,
    val maxKmh: Int = 0,
)
