package com.norvefen.rehla

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.collections.ArrayDeque
import kotlin.math.abs

/**
 * تخمين حالة المكينة:
 *  - فولت السيارة ≥ 13.5V ⇒ المكينة تعمل، ≤ 12.8V ⇒ مطفأة.
 *  - مع مستشعر الحركة: الاهتزاز ⇒ تشغيل، وإلا إطفاء.
 *  - بلا مستشعر: الحركة ⇒ تشغيل، وإلا لا نجزم (KEY).
 * المسافة لا تُحتسب مع وجود المستشعر إلا حين يكشف اهتزاز المكينة (engineShake).
 */
class EngineMonitor(context: Context) {

    private val app = context.applicationContext
    private val sensors = app.getSystemService(SensorManager::class.java)

    /** يوجد مستشعر حركة (لتمييز التشغيل الحقيقي عن سرعة/تجوال دون تشغيل). */
    val hasShakeSensor: Boolean

    /** المكينة تهزّ الجهاز (حسب engineShake). */
    var vibrating: Boolean = false
        private set

    /** آخر فولت مُقاس للسيارة بـ mV، أو null لو غير معروف. */
    var carMillivolts: Int? = null
        private set

    fun hint(speedKmh: Int): EngineHint = EngineRules.decide(
        moving = speedKmh >= EngineRules.MOVING_KMH, carMillivolts = carMillivolts, vibrating = vibrating,
        hasShakeSensor = hasShakeSensor,
    )

    // ===== البطارية =====
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) { intent?.let { readBattery(it) } }
    }

    // ===== الاهتزاز (|a| - g) =====
    private val mags = ArrayDeque<Float>()
    private val shakeListener = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            val x = e.values.getOrNull(0) ?: return
            val y = e.values.getOrNull(1) ?: return
            val z = e.values.getOrNull(2) ?: return
            // Subtracting 9.81 makes a device at rest read about 0, e.g. (0, 0, 9.81) gives 0.
            // abs() counts dips below g the same as peaks.
            val m = Math.sqrt((x * x + y * y + z * z).toDouble()).toFloat() - 9.81f
            mags.addLast(abs(m))
            // Keeps a sliding window of the newest 16 magnitudes.
            while (mags.size > 16) mags.removeFirst()
            // With fewer than 8 samples no judgement is made, so vibrating keeps its previous
            // value, which starts as false.
            if (mags.size < 8) return
            vibrating = EngineRules.engineShake(mags.toList())
        }
        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }

    init {
        val accel = sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        hasShakeSensor = accel != null
        if (accel != null) sensors?.registerListener(shakeListener, accel, SensorManager.SENSOR_DELAY_UI)

        // اقرأ الفولت فوراً (لو متاح)، ثم سجّل مستمع التغيّر.
        val b = ContextCompat.registerReceiver(
            app, null, IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        b?.let { readBattery(it) }
        ContextCompat.registerReceiver(
            app, batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        // قراءة بديلة من sysfs (power_supply) إن أُتيحت.
        pollSysfs()
    }

    fun pollSysfs() {
        // Only a value that passes the car-voltage range replaces carMillivolts. Otherwise the
        // last known value is kept.
        readSysfs()?.let { carMillivolts = it }
    }

    private fun readBattery(intent: Intent) {
        val mv = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
        // A missing extra gives -1, which fails the range check and leaves the old value in place.
        EngineRules.carMillivolts(mv)?.let { carMillivolts = it }
    }

    fun close() {
        sensors?.unregisterListener(shakeListener)
        // unregisterReceiver throws if the receiver is no longer registered. Swallowing that lets
        // close() run more than once.
        try { app.unregisterReceiver(batteryReceiver) } catch (_: Exception) {}
    }

    // ===== sysfs fallback للـ mV (بعضها يعطي μV بدل mV) =====
    private fun readSysfs(): Int? {
        val dir = File("/sys/class/power_supply")
        // listFiles() is null when the directory can't be listed. The first supply, in listing
        // order, whose reading passes the range wins.
        dir.listFiles()?.forEach { sup ->
            val vFile = File(sup, "voltage_now")
            try {
                val raw = vFile.takeIf { it.canRead() }?.readText()?.trim()?.toLongOrNull()
                    ?: return@forEach
                // This returns from readSysfs itself, not just from the lambda.
                EngineRules.carMillivoltsFromRaw(raw)?.let { return it }
            } catch (_: Exception) {}
        }
        return null
    }
}
