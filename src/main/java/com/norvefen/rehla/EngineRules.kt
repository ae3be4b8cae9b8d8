package com.norvefen.rehla

/**
 * قواعد تخمين تشغيل مكينة السيارة، مستقلة عن الأندرويد (قابلة للاختبار):
 *   1. مع مستشعر حركة: الاهتزاز أو فولت ≥ 13.5V ⇒ تشغيل، وإلا إطفاء.
 *   2. بلا مستشعر: الحركة (سرعة ≥ 8 كم/س) أو فولت ≥ 13.5V ⇒ تشغيل.
 *   3. بلا مستشعر: فولت ≤ 12.8V ⇒ إطفاء، وإلا لا نجزم (KEY).
 *   4. المسافة تُحتسب بلا مستشعر دائماً، ومعه فقط خلال التشغيل.
 */
object EngineRules {

    /** فولت يُعدّ "شحن سيارة" = 13500mV (13.5V). */
    const val CAR_CHARGE_MV = 13500

    /** فولت يُعدّ "البطارية مطفأة" = 12800mV (12.8V). */
    const val CAR_BATTERY_MV = 12800

    /** حد سرعة لاعتبار السيارة متحركة ⇒ المكينة شغّالة. */
    const val MOVING_KMH = 8

    /** يقبل قراءة الفولت (mV) فقط إن كانت ضمن مدى بطارية سيارة (11–15.5V). */
    fun carMillivolts(raw: Int): Int? =
        raw.takeIf { it in 11000..15500 }

    /** تحويل قراءة sysfs (قد تكون μV) إلى mV. */
    fun carMillivoltsFromRaw(raw: Long): Int? {
        // Readings above 100000 are taken as µV, e.g. 13800000 becomes 13800 mV. Smaller values
        // are taken as mV as they stand.
        val mv = if (raw > 100_000) (raw / 1000).toInt() else raw.toInt()
        return carMillivolts(mv)
    }

    /**
     * Branch order matters: an earlier match wins over later ones.
     */
    fun decide(
        moving: Boolean,
        carMillivolts: Int?,
        vibrating: Boolean,
        hasShakeSensor: Boolean = false,
    ): EngineHint = when {
        // 1) مستشعر حركة متوفر ⇐ الاعتماد عليه.
        //    الاهتزاز ⇒ المكينة الشغالة. السكون ⇒ المكينة إطفاء (لا تزيد المسافة).
        hasShakeSensor -> when {
            vibrating -> EngineHint.ON
            carMillivolts != null && carMillivolts >= CAR_CHARGE_MV -> EngineHint.ON
            // With a shake sensor this line and else both give OFF, so voltage only changes the
            // result when it is ≥ 13500 mV.
            carMillivolts != null && carMillivolts <= CAR_BATTERY_MV -> EngineHint.OFF
            else -> EngineHint.OFF
        }
        // 2) لا مستشعر ⇒ الحركة أو الفولت، وإلا لا نجزم (KEY).
        moving -> EngineHint.ON
        // Without a sensor, voltages strictly between 12800 and 13500 mV, e.g. 13000, fall through
        // to KEY.
        carMillivolts != null && carMillivolts >= CAR_CHARGE_MV -> EngineHint.ON
        carMillivolts != null && carMillivolts <= CAR_BATTERY_MV -> EngineHint.OFF
        else -> EngineHint.KEY
    }

    /**
     * المسافة تُحتسب:
     *  - لا مستشعر حركة ⇒ دائماً.
     *  - مستشعر حركة ⇒ فقط والمكينة تعمل.
     */
    fun countsDistance(hasShakeSensor: Boolean, engineOn: Boolean): Boolean =
        !hasShakeSensor || engineOn

    /**
     * يميّز اهتزاز المكينة المنتظم: ربع العينات ≥ 0.10 والوسيط بين 0.15 و1.30،
     * مع رفض خليط الضربات القوية والسكون.
     */
    fun engineShake(samples: List<Float>): Boolean {
        // Fewer than 8 samples are never treated as engine vibration.
        if (samples.size < 8) return false
        val sorted = samples.sorted()
        // Percentiles are picked by index. For 16 samples p25 is sorted[4] and the median is
        // sorted[8], the upper of the two middle values.
        val p25 = sorted[sorted.size / 4]
        val median = sorted[sorted.size / 2]
        val spikes = samples.count { it >= 1.8f }
        val quiet = samples.count { it <= 0.08f }
        // Two or more hits of ≥ 1.8 together with two or more near-zero samples point to jolts on
        // a still device, not steady vibration.
        if (spikes >= 2 && quiet >= 2) return false
        return p25 >= 0.10f && median >= 0.15f && median <= 1.30f
    }
}
