package com.norvefen.rehla

/** One road segment with its speed limit. */
data class RoadSeg(
    val key: String,
    val speed: Int,
    val lat1: Double,
    val lon1: Double,
    val lat2: Double,
    val lon2: Double,
)
