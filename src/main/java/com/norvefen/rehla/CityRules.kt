package com.norvefen.rehla

object CityRules {
    // A matched limit of 60 or more wins; otherwise a 40 or 60 zone applies,
    // else the matched limit (possibly null).
    fun limit(matched: Int?, zone: Int): Int? = when {
        // For example, limit(80, 40) = 80, limit(50, 40) = 40 and limit(50, 0) = 50.
        matched != null && matched >= 60 -> matched
        zone == 40 -> 40
        zone == 60 -> 60
        else -> matched
    }
}
