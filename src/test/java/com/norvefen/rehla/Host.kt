package com.norvefen.rehla

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.time.Duration

/** What the tests do in the host's place: start screens and the service, feed fixes, answer dialogs. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** Robolectric keeps the app's objects between tests: put them back as a new process has them. */
    fun fresh() {
        Live.snap = Snap()
        SetupGate.postponed = false
        AskSense.reset()
        RoadHub.remember(emptyList())
        RoadHub.replaceVotes(emptyMap())
        (field(RoadHub, "skipped").get(RoadHub) as MutableSet<*>).clear()
        listOf("hushLat", "hushLon", "travelBearing").forEach { field(RoadHub, it).setDouble(RoadHub, Double.NaN) }
        RoadHub.loadZones(byteArrayOf(*"ZMAP".toByteArray(), 0, 1, 0, 0, 0, 0, 0, 0, 0, 0).inputStream())
        field(OwnerSession, "until").setLong(OwnerSession, 0L)
        field(AlertSpeaker, "tts").set(AlertSpeaker, null)
        field(AlertSpeaker, "ready").setBoolean(AlertSpeaker, false)
    }

    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }

    fun now() = ShadowSystem.currentTimeMillis()
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Launches the dashboard the way the launcher does, with the location it asks for granted or not. */
    fun dashboard(located: Boolean = true): DashboardActivity {
        if (located) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(DashboardActivity::class.java, launch).setup().get()
    }

    /** Creates the service the app asked the system to start, as the system would. */
    fun startedService(): TripService {
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == TripService::class.java.name }
        return Robolectric.buildService(TripService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** A GPS receiver whose fixes come [sec] seconds after it was made. */
    class Gps {
        private val start = SystemClock.elapsedRealtime()
        private val wall = now()
        fun at(sec: Double, lat: Double, lon: Double, kmh: Double, accuracy: Float = 5f) {
            val ms = (sec * 1000).toLong()
            if (start + ms > SystemClock.elapsedRealtime()) pass(start + ms - SystemClock.elapsedRealtime())
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = lat; longitude = lon; speed = (kmh / 3.6 + 1e-4).toFloat(); this.accuracy = accuracy
                    time = wall + ms; elapsedRealtimeNanos = (start + ms) * 1_000_000
                })
            idle()
        }
    }

    fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun button(a: Activity, label: String) = views(a.window.decorView).filterIsInstance<Button>().first { it.text == label }

    fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Types [pin] in the PIN dialog and presses the given button. */
    fun answerPin(pin: String, button: Int = DialogInterface.BUTTON_POSITIVE) {
        val d = latestDialog()
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(pin)
        d.getButton(button).performClick()
        idle()
    }

    /** The speech engine reports ready; returns what it was last asked to say. */
    fun spoken(): String? {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return null
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return shadowOf(tts).lastSpokenText
    }

    fun outbox(): String = synchronized(MailCenter) { File(app.filesDir, "outbox.json").takeIf { it.exists() }?.readText() ?: "[]" }

    /** A road pack in RoadPack's format: each segment is wayId:0 with its limit. */
    fun rmap(country: String, vararg segs: Pair<Long, DoubleArray>, speed: Int = 80): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            write("RMAP".toByteArray()); writeShort(1); writeShort(country.length); write(country.toByteArray())
            writeInt(segs.size)
            for ((way, c) in segs) {
                writeLong(way); writeShort(0); writeShort(speed)
                c.forEach { writeInt((it * 1e6).toInt()) }
            }
        }
        return out.toByteArray()
    }
}
