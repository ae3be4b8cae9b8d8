/*
 * Carries the chosen speed, null when there are no votes, and the ask flag.
 */
package com.norvefen.rehla

data class VoteOutcome(val speed: Int?, val ask: Boolean)
