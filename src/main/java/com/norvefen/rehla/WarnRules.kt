package com.norvefen.rehla

/** قواعد تحذير السرعة. */
object WarnRules {
    /** مدة التجاوز المتواصلة قبل أول تحذير. */
    @JvmField val OVER_HOLD_MS = 4000L
    /** فترة التكرار طالما بقي التجاوز. */
    @JvmField val OVER_REPEAT_MS = 45000L
    /** مدة فقدان الإشارة القصوى قبل التبليغ. */
    @JvmField val FIX_LOST_MS = 15000L

    /** هل ينطق التحذير الآن؟ لا قبل انقضاء مدة الانتظار، ثم في أول مرة وبعدها كل فترة تكرار. */
    fun shouldSpeak(now: Long, lastSpeak: Long, overForMs: Long): Boolean {
        if (overForMs < OVER_HOLD_MS) return false
        // Zero means nothing has been spoken yet, so the first warning comes as soon as the 4000
        // ms hold passes.
        if (lastSpeak == 0L) return true
        return now - lastSpeak >= OVER_REPEAT_MS
    }
}
