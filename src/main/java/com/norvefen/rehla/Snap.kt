/*
 * Holds one immutable snapshot of speed, position, trip, limit and banner values. Every field has
 * a default, so Snap() gives an empty state and copy() changes single values.
 */
package com.norvefen.rehla

data class Snap(
    val speed: Int = 0,
    val lat: Double? = null,
    val lon: Double? = null,
    val tripOpen: Boolean = false,
    val tripKm: Double = 0.0,
    val tripStart: Long = 0L,
    val over: Boolean = false,
    val banner: String = "",
    val totalKm: Double = 0.0,
    val engine: EngineHint = EngineHint.KEY,
    val limitKmh: Int = 120,
    val limitFromRoad: Boolean = false,
    val askKey: String? = null,
    val limitPlace: Int = 0,
    val fixLost: Boolean = false,
    val limitLocked: Boolean = false,
)
