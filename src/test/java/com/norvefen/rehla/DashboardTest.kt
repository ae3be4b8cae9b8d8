/*
 * Robolectric tests of the dashboard screen and what stands behind it: each test sets Live snaps,
 * clicks views, feeds simulated GPS fixes or broadcasts, and checks texts, visibility, toasts,
 * Store, RoadHub, the started intents and the mail outbox. @Before resets the app's singletons
 * with Host.fresh, so no test depends on another's in-memory state. Tests that need the service
 * start it through Host.startedService after the dashboard asked for it, and move the main
 * looper's clock with Host.pass so the service's every-second repaint runs.
 */
package com.norvefen.rehla

import android.Manifest
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.norvefen.rehla.Host.app
import com.norvefen.rehla.Host.text
import com.norvefen.rehla.Host.toast
import com.norvefen.rehla.ui.RoadView
import com.norvefen.rehla.ui.SpeedometerView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Before fun fresh() = Host.fresh()

    /**
     * Idles the main looper after the click so work the click posts has run before the asserts.
     */
    private fun click(a: DashboardActivity, id: Int) { a.findViewById<View>(id).performClick(); Host.idle() }

    /** The road queue, read once the flush thread has let go of it. */
    private fun queue(): String {
        // Up to 40 tries 50 ms apart, about 2 s in all; a file that never parses gives an empty
        // array.
        repeat(40) { runCatching { return JSONArray(File(app.filesDir, "road-queue.json").readText()).toString() }; Thread.sleep(50) }
        return "[]"
    }

    @Test
    fun launcherDashboardPaintsEverySnapLine() {
        val dash = Host.dashboard()
        val gauge = dash.findViewById<SpeedometerView>(R.id.gauge)
        Live.set(Snap(speed = 72, lat = 30.5, lon = 31.25, tripOpen = true, tripKm = 3.4, totalKm = 1234.5,
            engine = EngineHint.ON, limitKmh = 60, limitPlace = 1, banner = "تنبيه", askKey = "new", over = true))
        assertEquals(72, gauge.speed)
        assertEquals(60, gauge.limit)
        assertTrue(gauge.over)
        assertEquals(app.getString(R.string.odo_line, 1234.5), gauge.odometer)
        assertEquals(app.getString(R.string.trip_open, 3.4), text(dash, R.id.tripText))
        assertEquals(app.getString(R.string.place, 30.5, 31.25), text(dash, R.id.placeText))
        assertEquals(app.getString(R.string.engine_on), text(dash, R.id.engineText))
        assertEquals(app.getString(R.string.limit_city, 60), text(dash, R.id.limitText))
        assertEquals("تنبيه", text(dash, R.id.alertText))
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.limitAsk).visibility)
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.setupBanner).visibility)
        // The road view's speed is checked only after 60 ms of looper time have passed.
        Host.pass(60)
        assertEquals(72f, dash.findViewById<RoadView>(R.id.road).speedKmh)

        // A lost fix hides the over state even with over true, and the default Snap shows the
        // closed trip and the engine key line.
        Live.set(Snap(fixLost = true, over = true, lat = 1.0, lon = 2.0))
        assertEquals(app.getString(R.string.fix_lost), text(dash, R.id.placeText))
        assertFalse(gauge.over)
        assertEquals(app.getString(R.string.trip_closed), text(dash, R.id.tripText))
        assertEquals(app.getString(R.string.engine_key), text(dash, R.id.engineText))
        Live.set(Snap())
        assertEquals(app.getString(R.string.waiting_fix), text(dash, R.id.placeText))
    }

    @Test
    fun limitLineNamesItsSourceInOrder() {
        val dash = Host.dashboard()
        // Priority from top to bottom: lock, then place, then road, then the owner's limit; each
        // Snap keeps every lower source too.
        for ((snap, line) in listOf(
            Snap(limitKmh = 70, limitLocked = true, limitPlace = 2, limitFromRoad = true) to R.string.limit_locked,
            Snap(limitKmh = 40, limitPlace = 2, limitFromRoad = true) to R.string.limit_place,
            Snap(limitKmh = 80, limitFromRoad = true) to R.string.limit_road,
            Snap(limitKmh = 120) to R.string.limit_owner,
        )) {
            Live.set(snap.copy(askKey = "k"))
            assertEquals(app.getString(line, snap.limitKmh), text(dash, R.id.limitText))
            // Even with an ask key set, the question hides only while the limit is locked.
            assertEquals(if (snap.limitLocked) View.GONE else View.VISIBLE, dash.findViewById<View>(R.id.limitAsk).visibility)
        }
    }

    @Test
    fun setupOpensOnFirstRunRefusesBadPinsThenSaves() {
        val dash = Host.dashboard()
        // On first run the dashboard starts setup by itself.
        val intent = shadowOf(dash).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, intent.component!!.className)
        val setup = Robolectric.buildActivity(SetupActivity::class.java, intent).setup().get()
        val fields = Host.views(setup.window.decorView).filterIsInstance<EditText>()
        val save = Host.views(setup.window.decorView).filterIsInstance<Button>().first()
        // Fields in order: PIN, confirmation, receiving address, sending account, app password.
        listOf("12", "12", "owner@example.com", "car@gmail.com", "abcd efgh ijkl mnop").zip(fields).forEach { (v, f) -> f.setText(v) }
        save.performClick()
        assertEquals("اكتب كوداً من 4 أرقام على الأقل", toast())
        fields[0].setText("2468"); fields[1].setText("2469"); save.performClick()
        assertEquals("التأكيد غير مطابق", toast())
        fields[0].setText("123456"); fields[1].setText("123456"); save.performClick()
        // The default PIN is refused as a new PIN and Store keeps the default.
        assertEquals("اختر كوداً مختلفاً", toast())
        assertTrue(Store.pinIsDefault(app))
        fields[4].setText("")
        // Eastern Arabic digits in the PIN match ASCII digits in the confirmation, and the PIN is
        // stored as ASCII.
        fields[0].setText("٢٤٦٨"); fields[1].setText("2468"); save.performClick()
        assertEquals("اكتب بريد الاستلام وبريد جيميل وكلمة التطبيق", toast())
        fields[4].setText("abcd efgh ijkl mnop"); save.performClick()   // the same PIN again
        assertTrue(setup.isFinishing)
        assertEquals("2468", Store.pin(app))
        // The spaces of the app password are dropped when saved.
        assertEquals("abcdefghijklmnop", Store.smtpPass(app))
        assertFalse(Store.needsSetup(app))
        Live.set(Snap())
        assertEquals(View.GONE, dash.findViewById<View>(R.id.setupBanner).visibility)
    }

    @Test
    fun laterPostponesSetupForThisRun() {
        val dash = Host.dashboard()
        val setup = Robolectric.buildActivity(SetupActivity::class.java, shadowOf(dash).nextStartedActivity).setup().get()
        // The last button postpones setup; a dashboard resumed after that does not start setup
        // again.
        Host.views(setup.window.decorView).filterIsInstance<Button>().last().performClick()
        assertTrue(setup.isFinishing && SetupGate.postponed)
        Robolectric.buildActivity(DashboardActivity::class.java).setup().pause().resume()
        assertNull(shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == SetupActivity::class.java.name })
    }

    @Test
    fun limitQuestionVotesOrAddsASegmentAndLaterHushes() {
        val dash = Host.dashboard()
        // With no question open, a limit answer queues nothing.
        click(dash, R.id.limit60)   // no question open
        assertFalse(File(app.filesDir, "road-queue.json").exists())

        Live.set(Snap(lat = 30.1, lon = 31.2, askKey = "7:0"))
        click(dash, R.id.limit60)
        // An answer to a known segment key becomes one vote on that key.
        assertEquals(60, RoadHub.exportVotes().getValue("7:0").single().speed)
        assertEquals(View.GONE, dash.findViewById<View>(R.id.limitAsk).visibility)
        Live.set(Snap(lat = 30.1, lon = 31.2, askKey = "7:0"))
        click(dash, R.id.limit80)   // the driver's new answer replaces the old one
        assertEquals(80, RoadHub.exportVotes().getValue("7:0").single().speed)

        Live.set(Snap(lat = 30.2, lon = 31.3, askKey = "new"))
        // An answer to a new question adds a segment starting at the Snap's point and votes on it.
        click(dash, R.id.limit80)
        val seg = RoadHub.exportAdded().single()
        assertEquals(80, seg.speed)
        assertEquals(30.2, seg.lat1, 0.0)
        assertEquals(80, RoadHub.exportVotes().getValue(seg.key).single().speed)
        val q = queue()
        // The queue holds the earlier vote, the added line and the new segment.
        assertTrue(q.contains("\"segment\":\"7:0\"") && q.contains("\"kind\":\"line\"") && q.contains(seg.key))

        assertEquals("new", RoadHub.here(30.3, 31.4, true, 120).askKey)
        Live.set(Snap(lat = 30.3, lon = 31.4, askKey = "new"))
        click(dash, R.id.limitLater)
        // Later hushes the question near the point where it was tapped: 0.0001 degrees north still
        // asks nothing, while 0.1 degrees north, about 11 km, asks again.
        assertNull(RoadHub.here(30.3001, 31.4, true, 120).askKey)
        assertEquals("new", RoadHub.here(30.4, 31.4, true, 120).askKey)
    }

    @Test
    fun limitLockLocksTheClampedLimitOrUnlocks() {
        val dash = Host.dashboard()
        Host.startedService()
        // A stationary fix, so the service has a position while the lock is tested.
        val gps = Host.Gps().apply { at(0.0, 30.0, 31.0, 0.0) }
        Live.set(Snap(limitKmh = 15, askKey = "k"))
        click(dash, R.id.limitLockButton)
        assertTrue(Store.limitLocked(app))
        // A shown limit of 15 is locked at 20.
        assertEquals(20, Store.lockedLimit(app))
        // Waiting 0 and 3000 ms checks both the click's repaint and the service's tick, which
        // reads the lock from Store.
        for (wait in listOf(0L, 3000L)) {   // the service's every-second repaint keeps the lock
            Host.pass(wait)
            assertEquals(app.getString(R.string.limit_locked, 20), text(dash, R.id.limitText))
            assertEquals(app.getString(R.string.limit_unlock), text(dash, R.id.limitLockButton))
            assertEquals(View.GONE, dash.findViewById<View>(R.id.limitAsk).visibility)
        }
        gps.at(4.0, 30.0, 31.0, 0.0)
        click(dash, R.id.limitLockButton)
        assertFalse(Store.limitLocked(app))
        assertEquals(app.getString(R.string.limit_unlocked_toast), toast())
        Host.pass(3000)
        // After unlocking and a tick, the owner's limit line shows 120, since Host.fresh left
        // RoadHub with no roads.
        assertEquals(app.getString(R.string.limit_owner, 120), text(dash, R.id.limitText))
        assertEquals(app.getString(R.string.limit_lock), text(dash, R.id.limitLockButton))
    }

    @Test
    fun shutdownTurnsTheEngineLineOffAndOtherBroadcastsDoNot() {
        val dash = Host.dashboard()
        Host.startedService()
        // One tick first, so the service has worked out and kept its engine hint.
        Host.pass(1000)
        // A battery-low broadcast leaves the engine line unchanged.
        PowerReceiver().onReceive(app, Intent(Intent.ACTION_BATTERY_LOW))
        assertEquals(app.getString(R.string.engine_key), text(dash, R.id.engineText))
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        Host.idle()
        assertEquals(app.getString(R.string.engine_off), text(dash, R.id.engineText))
        // With the hint unchanged, the tick keeps Live's OFF instead of repainting the hint.
        Host.pass(3000)   // no fix: the service's repaint keeps the unchanged hint's OFF
        assertEquals(app.getString(R.string.engine_off), text(dash, R.id.engineText))
    }

    @Test
    fun oilBarsOfferTheDuePartAndChangedRestartsItBehindThePin() {
        Store.ensure(app)
        // At 4600 km the engine oil part is due, so the changed button names it.
        Store.setTotalKm(app, 4600.0)
        val dash = Host.dashboard()
        Host.startedService()
        assertEquals(app.getString(R.string.changed_part, "زيت المحرك"), text(dash, R.id.changedButton))
        click(dash, R.id.changedButton)
        // The default PIN opens the owner gate, then the confirm dialog's positive button marks
        // the change.
        Host.answerPin("123456")
        Host.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        // The part's last change is set to the current odometer, and the button hides.
        assertEquals(4600.0, Store.parts(app).first { it.id == "oil_engine" }.lastKm, 0.0)
        assertEquals(View.GONE, dash.findViewById<View>(R.id.changedButton).visibility)
        assertEquals(app.getString(R.string.changed_done, "زيت المحرك"), toast())
    }

    @Test
    fun askButtonsShowTheirLineAndSpeakIt() {
        Store.ensure(app)
        Store.setTotalKm(app, 6000.0)
        val dash = Host.dashboard()
        Live.set(Snap(speed = 50))
        click(dash, R.id.askSpeed)
        assertEquals(app.getString(R.string.say_speed, 50), text(dash, R.id.alertText))
        // The speech engine is not ready yet, so a toast reports the missing voice while the line
        // still shows.
        assertEquals(app.getString(R.string.voice_missing), toast())
        // Host.spoken reports the engine ready, then returns the text it was last asked to say.
        assertEquals(app.getString(R.string.say_speed, 50), Host.spoken())
        for ((id, line) in listOf(R.id.askTrip to app.getString(R.string.say_no_trip),
            R.id.askCare to app.getString(R.string.say_part, "زيت المحرك"),
            R.id.askTrack to app.getString(R.string.say_no_mail))) {
            click(dash, id)
            assertEquals(line, text(dash, R.id.alertText))
            assertEquals(line, Host.spoken())
        }
    }

    @Test
    fun mediaKeysTitleAndMapsOpenTheChosenApps() {
        val dash = Host.dashboard()
        click(dash, R.id.mediaPlay)
        val keys = shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
        // Play is sent as one press: a key down then a key up, both play/pause.
        assertEquals(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), keys.map { it.action })
        assertTrue(keys.all { it.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE })

        // A launcher activity is registered so the picker has one app to list.
        val radio = ComponentName("com.example.radio", "com.example.radio.Main")   // an ordinary launcher app
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = radio.packageName
                applicationInfo = ApplicationInfo().apply { packageName = radio.packageName; nonLocalizedLabel = "راديو" } })
            addActivityIfNotPresent(radio)
            addIntentFilterForActivity(radio, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        click(dash, R.id.mediaTitle)   // nothing chosen: the picker, behind the PIN
        Host.answerPin("123456")
        // Picking the first list row saves its package and shows its label as the title.
        Host.latestDialog().listView.performItemClick(null, 0, 0)
        Host.idle()
        assertEquals("com.example.radio", Store.mediaPackage(app))
        assertEquals("راديو", text(dash, R.id.mediaTitle))
        // With an app chosen, the title opens that app's launcher activity without the PIN.
        click(dash, R.id.mediaTitle)
        assertEquals("com.example.radio.Main", shadowOf(app).nextStartedActivity.component!!.className)

        Live.set(Snap(lat = 30.5, lon = 31.25, banner = "x"))
        Store.setApp(app, AppSlot.MAPS, "com.example.maps", "")
        // Tapping the alert opens the chosen maps package at the Snap's point as a geo URI.
        click(dash, R.id.alertText)
        val geo = shadowOf(app).nextStartedActivity
        assertEquals("com.example.maps", geo.`package`)
        assertEquals("geo:30.5,31.25?q=30.5,31.25", geo.dataString)
    }

    @Test
    fun pinGateOpensCountsLocksAndRecovers() {
        Store.ensure(app)
        val dash = Host.dashboard()
        Store.setEmail(app, "owner@example.com")
        click(dash, R.id.settingsButton)
        Host.answerPin("0000")
        assertEquals(app.getString(R.string.pin_wrong), toast())
        click(dash, R.id.settingsButton)
        Host.answerPin("123456")
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // A right PIN resets the fail count.
        assertEquals(0, Store.fails(app))
        click(dash, R.id.lockButton)   // the session is open: no second ask
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Clears the open session; Store, with its fail count, is not reset.
        Host.fresh()
        // Five wrong PINs lock the gate and mail a notice of the attempts.
        repeat(5) { click(dash, R.id.settingsButton); Host.answerPin("9999") }
        assertEquals(app.getString(R.string.pin_locked), toast())
        assertTrue(Host.outbox().contains("محاولة كود"))
        click(dash, R.id.settingsButton)
        // While locked, even the right PIN is refused and no session opens.
        Host.answerPin("123456")
        assertEquals(app.getString(R.string.pin_locked), toast())
        assertFalse(OwnerSession.open())

        click(dash, R.id.settingsButton)
        // The neutral button mails the PIN once; a second press is refused.
        Host.answerPin("", DialogInterface.BUTTON_NEUTRAL)
        assertEquals(app.getString(R.string.pin_sent), toast())
        assertTrue(Host.outbox().contains("كود المالك: 123456"))
        click(dash, R.id.settingsButton)
        Host.answerPin("", DialogInterface.BUTTON_NEUTRAL)
        assertEquals(app.getString(R.string.pin_not_sent), toast())
    }

    @Test
    fun bootStartsServiceAndDashboardOnlyWithFineLocation() {
        // Without fine location, boot only fills Store's defaults and starts neither the service
        // nor the dashboard.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.idle()
        assertTrue(Store.pinIsDefault(app) && Store.parts(app).isNotEmpty())
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.idle()
        assertEquals(TripService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(DashboardActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
