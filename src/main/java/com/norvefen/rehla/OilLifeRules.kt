/*
 * Turns a Part's service record, the odometer total and the clock into an OilLife judged by
 * distance and by days, then picks which due or near-due part to flag, engine oil first.
 */
package com.norvefen.rehla

/** قواعد احتساب عمر زيت المحرك وعلبة التروس وأولوية التنبيه عند التعارض. */
object OilLifeRules {
    fun of(part: Part, totalKm: Double, now: Long): OilLife {
        val usedKm = (totalKm - part.lastKm).coerceAtLeast(0.0)
        // An interval of zero or less leaves kmLeft at Int.MAX_VALUE as a no-limit marker, later
        // reported as 0 km and 100 percent.
        val kmLeft = if (part.everyKm > 0) part.everyKm - usedKm.toInt() else Int.MAX_VALUE
        val usedDays = if (part.lastAtMs <= 0) 0 else ((now - part.lastAtMs) / 86_400_000L).toInt()
        val daysLeft = if (part.everyDays > 0 && part.lastAtMs > 0) part.everyDays - usedDays else Int.MAX_VALUE
        // Example: everyKm 5000 with 4200 used gives kmLeft 800 and 16 percent, so warn is set
        // unless days are already overdue.
        val pctKm = if (part.everyKm > 0 && kmLeft != Int.MAX_VALUE)
            (kmLeft.coerceAtLeast(0) * 100 / part.everyKm).coerceIn(0, 100) else 100
        val pctDay = if (part.everyDays > 0 && part.lastAtMs > 0)
            (daysLeft.coerceAtLeast(0) * 100 / part.everyDays).coerceIn(0, 100) else 100
        val percent = minOf(pctKm, pctDay)
        val byKm = part.everyKm > 0 && kmLeft <= 0
        val byDays = part.everyDays > 0 && part.lastAtMs > 0 && daysLeft <= 0
        val overdue = byKm || byDays
        val warn = !overdue && percent <= 20
        return OilLife(
            kmRemaining = if (kmLeft == Int.MAX_VALUE) 0 else kmLeft.coerceAtLeast(0),
            daysRemaining = if (daysLeft == Int.MAX_VALUE) 0 else daysLeft.coerceAtLeast(0),
            percent = percent,
            overdue = overdue,
            warn = warn
        )
    }

    /**
     * Other ids rank after both oils; within a rank, duePart prefers fewer km remaining.
     */
    private fun rank(id: String): Int = when (id) { "oil_engine" -> 0; "oil_gear" -> 1; else -> 2 }

    /**
     * أولوية التنبيه عند تأخر/اقتراب الدورين معاً: المحرك قبل التروس،
     * ثم الأقل متبقياً بالكيلومتر.
     */
    fun duePart(parts: List<Part>, totalKm: Double, now: Long): Part? =
        parts
            .filter { val l = of(it, totalKm, now); l.overdue || l.warn }
            .minWithOrNull(compareBy({ rank(it.id) }, { of(it, totalKm, now).kmRemaining }))
}
