// The host's part of starting the app, run by ./start TRACK.csv: Robolectric launches the app's
// own launcher activity with the mail and road stand-ins of stubs/, grants the location the
// dashboard asks for (so the dashboard starts TripService), fills the first-run setup screen,
// feeds the track's fixes through the platform LocationManager, prints what the dashboard shows,
// then the trips TripsActivity lists and the mails the mail stand-in received, and writes a PNG
// of the dashboard.
package stubs

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.norvefen.rehla.DashboardActivity
import com.norvefen.rehla.R
import com.norvefen.rehla.SetupActivity
import com.norvefen.rehla.TripService
import com.norvefen.rehla.TripsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystem
import java.io.File
import java.time.Duration

/**
 * Fixes reach the app only from the track's rows, and the main looper is advanced only by the idle
 * and idleFor calls in run(), so the dashboard's updates follow the rows' timestamps.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val account = "rehla.car@gmail.com"
        val appPassword = "abcdefghijklmnop"
        val mail = MailStandIn.start(account, appPassword)
        val roads = RoadServer(File(System.getProperty("roads", "target/roads")))
        try {
            run(account, appPassword)
            mail.waitForIncomingEmail(15_000, 1)
            println("\n== البريد الذي وصل (${mail.receivedMessages.size})")
            for (m in mail.receivedMessages) println("-- ${m.subject} → ${m.allRecipients.joinToString()}\n${m.content.toString().trim()}")
        } finally {
            roads.close(); mail.stop()
        }
    }

    private fun run(account: String, appPassword: String) {
        // The host's clock starts at the machine's time, so dates read as today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, launch).setup().get()
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        started.firstOrNull { it.component?.className == TripService::class.java.name }
            ?.let { Robolectric.buildService(TripService::class.java, it).create().startCommand(0, 1) }
            ?: error("the dashboard did not start TripService")
        // Only the first activity the dashboard started is checked, and setup is skipped if it is
        // not SetupActivity.
        shadowOf(dashboard).nextStartedActivity?.takeIf { it.component?.className == SetupActivity::class.java.name }?.let {
            val setup = Robolectric.buildActivity(SetupActivity::class.java, it).setup().get()
            val fields = views(setup.window.decorView).filterIsInstance<EditText>()
            listOf("2468", "2468", "owner@example.com", account, appPassword).zip(fields).forEach { (v, f) -> f.setText(v) }
            views(setup.window.decorView).filterIsInstance<Button>().first().performClick()
            println("شاشة الإعداد: كود جديد وبريد الاستلام owner@example.com وحساب الإرسال $account")
        }

        val gps = app.getSystemService(LocationManager::class.java)
        val main = shadowOf(Looper.getMainLooper())
        var clock = 0.0
        val wall = ShadowSystem.currentTimeMillis()
        val start = SystemClock.elapsedRealtime()
        File(System.getProperty("track")).readLines().forEachIndexed { i, raw ->
            val f = raw.split(',').map { it.trim().toDoubleOrNull() }
            if (raw.isBlank() || raw.trimStart().startsWith("#")) return@forEachIndexed
            if (f.size < 5 || f.any { it == null }) { println("سطر ${i + 1} غير مقروء، تُرك: $raw"); return@forEachIndexed }
            val (sec, lat, lon, kmh, acc) = f.map { it!! }
            // A row no later than the latest one already fed goes out at once with no time
            // passing. For example, rows at 10 s then 8 s are both delivered at 10 s of looper
            // time, though the second fix still carries its own 8 s time.
            if (sec > clock) main.idleFor(Duration.ofMillis(((sec - clock) * 1000).toLong()))
            clock = maxOf(clock, sec)
            shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; speed = (kmh / 3.6).toFloat(); accuracy = acc.toFloat()
                time = wall + (sec * 1000).toLong(); elapsedRealtimeNanos = (start + (sec * 1000).toLong()) * 1_000_000
            })
            main.idle()
            val t = { id: Int -> dashboard.findViewById<TextView>(id).text }
            println("${"%6.0f".format(sec)} ث | ${com.norvefen.rehla.Live.snap.speed} كم/س | ${t(R.id.limitText)} | " +
                "${t(R.id.tripText)} | ${t(R.id.placeText)} | ${t(R.id.engineText)} | ${t(R.id.alertText)}")
        }

        val trips = Robolectric.buildActivity(TripsActivity::class.java).setup().get()
        println("\n== سجل الرحلات")
        views(trips.window.decorView).filterIsInstance<TextView>().forEach { println(it.text) }

        val root = dashboard.window.decorView
        val png = File("target/dashboard.png").absoluteFile
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("\nصورة لوحة القيادة: $png")
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
