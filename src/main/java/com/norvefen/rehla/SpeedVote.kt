package com.norvefen.rehla

/** A speed vote from one device and the time it was cast. */
data class SpeedVote(val device: String, val speed: Int, val at: Long)
