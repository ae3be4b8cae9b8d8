/*
 * Reduces speed votes to one outcome from each device's latest vote.
 */
package com.norvefen.rehla

object VoteRules {
    fun outcome(votes: List<SpeedVote>): VoteOutcome {
        val latestByDevice = LinkedHashMap<String, SpeedVote>()
        // Sorting first lets a later vote overwrite an earlier one for the same device, while the
        // map keeps each device's first insertion position.
        votes.sortedBy { it.at }.forEach { latestByDevice[it.device] = it }
        val current = latestByDevice.values.toList()
        if (current.isEmpty()) return VoteOutcome(null, true)

        // With five or more devices, a speed dominates only when at least 80% share it, e.g. 4 of
        // 5.
        val dominant = if (current.size >= 5) {
            current.groupingBy { it.speed }.eachCount().maxBy { it.value }
                .takeIf { it.value * 5 >= current.size * 4 }?.key
        } else null

        // Without a dominant speed, the earliest-inserted device's speed is used.
        val winner = dominant ?: current.first().speed
        val agreeing = current.count { it.speed == winner }
        val unanimous = current.size < 5 || (agreeing * 5 >= current.size * 4)
        // ask is false only when ten or more devices agree, so with fewer than five devices it is
        // always true.
        return VoteOutcome(winner, !(agreeing >= 10 && unanimous))
    }
}
