package com.norvefen.rehla

import kotlin.math.abs

// Decides whether a driving event is worth asking about, and tracks the ask phase.
object AskSense {
    const val SPEED_JUMP_KMH = 20
    const val MIN_MOVE_KMH = 15

    enum class Phase { IDLE, ASKING, QUIET }

    const val DEVIATION_M = 45.0

    @Volatile var phase: Phase = Phase.IDLE
        private set

    fun reset() { phase = Phase.IDLE }
    fun markAsking() { phase = Phase.ASKING }
    fun markDone() { phase = Phase.QUIET }

    // Both speeds must be at least MIN_MOVE_KMH and differ by SPEED_JUMP_KMH or more.
    fun speedJump(previousKmh: Int, nowKmh: Int): Boolean =
        previousKmh >= MIN_MOVE_KMH && nowKmh >= MIN_MOVE_KMH &&
            abs(nowKmh - previousKmh) >= SPEED_JUMP_KMH

    /**
     * An unknown distance (null) never counts; exactly 45.0 m does.
     */
    fun pathDeviation(metersFromRoad: Double?): Boolean =
        metersFromRoad != null && metersFromRoad >= DEVIATION_M

    // This tick's ask-word, or null = stay silent.
    fun decide(
        event: Boolean,
        candidate: String?,
        fromRoad: Boolean,
        roadChanged: Boolean,
        locked: Boolean,
    ): String? {
        // Locked wins over every phase, even ASKING, and leaves the phase untouched.
        if (locked) return null
        // While asking: take the candidate if one was given, else "smart".
        if (phase == Phase.ASKING) return candidate ?: "smart"
        if (!event) return null
        val key = when {
            candidate != null -> candidate
            // With no candidate, an unchanged road reached from the road stays silent without
            // entering ASKING.
            !roadChanged && fromRoad -> return null
            else -> "smart"
        }
        phase = Phase.ASKING
        return key
    }
}
