package com.norvefen.rehla

/** جلسة مالك مُؤقتة: تنتهي تلقائياً بعد 10 دقائق. */
object OwnerSession {
    /**
     * A value of 0 means locked. It is held only in memory, so a process restart locks it.
     */
    private var until: Long = 0

    /**
     * Each unlock restarts the full 600,000 ms window.
     */
    fun unlock() { until = System.currentTimeMillis() + 10 * 60_000L }
    fun open(): Boolean = System.currentTimeMillis() < until
}
