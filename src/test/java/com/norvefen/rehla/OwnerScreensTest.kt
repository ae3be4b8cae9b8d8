/*
 * Robolectric tests of the owner screens: settings, the screen links, parts care, papers and the
 * trip log. Each test resets the singletons with Host.fresh and fills Store's defaults; screens
 * other than the car papers need OwnerSession.unlock first. Values go into the screens' EditText
 * fields by index and are checked in Store, in toasts, in the mail outbox and in the activities
 * the screens start.
 */
package com.norvefen.rehla

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.norvefen.rehla.Host.app
import com.norvefen.rehla.Host.button
import com.norvefen.rehla.Host.toast
import com.norvefen.rehla.Host.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OwnerScreensTest {
    /**
     * Store.ensure after the reset, so default parts, papers and the default PIN exist.
     */
    @Before fun fresh() { Host.fresh(); Store.ensure(app) }

    private fun fields(a: Activity) = views(a.window.decorView).filterIsInstance<EditText>()
    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().filter { it !is Button }.map { it.text.toString() }
    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun settingsSaveFieldsAndChangeThePinOnlyWithTheRightCode() {
        // Without an owner session, settings finishes at once.
        assertTrue(Robolectric.buildActivity(SettingsActivity::class.java).setup().get().isFinishing)
        Store.setEmail(app, "old@example.com")
        OwnerSession.unlock()
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val f = fields(s)
        // Fields in order: limit, stop minutes, address, sending account, password, odometer,
        // current PIN, new PIN, confirmation; the Eastern Arabic 5 and the comma decimal are both
        // read as numbers.
        listOf("90", "٥", "new@example.com", "car@gmail.com", "pass word", "1234,5", "1111", "2468", "2468")
            .forEachIndexed { i, v -> f[i].setText(v) }
        button(s, "حفظ").performClick()
        assertEquals("الكود الحالي غير صحيح", toast())
        // A wrong current PIN still saves the other fields; only the PIN stays unchanged, and a
        // notice is mailed to the address saved before.
        assertEquals(90, Store.speedLimit(app))
        assertEquals(5, Store.stopMinutes(app))
        assertEquals(1234.5, Store.totalKm(app), 0.0)
        assertEquals("car@gmail.com", Store.smtpUser(app))
        assertTrue(Store.pinIsDefault(app))
        assertTrue(Host.outbox().contains("old@example.com") && Host.outbox().contains("محاولة كود"))
        // The right current PIN with a mismatched confirmation is refused before the PIN changes.
        f[6].setText("123456"); f[8].setText("2469")
        button(s, "حفظ").performClick()
        assertEquals("التأكيد غير مطابق", toast())
        f[8].setText("2468")
        button(s, "حفظ").performClick()
        assertEquals("2468", Store.pin(app))
        assertTrue(s.isFinishing && Host.outbox().contains("تغيير الكود"))
    }

    @Test
    fun settingsButtonsOpenTheOwnerScreensAndABadCountryIsRefused() {
        OwnerSession.unlock()
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        for ((label, screen) in listOf("سجل الرحلات" to TripsActivity::class.java, "إضافة القطع والصيانة" to CareActivity::class.java,
            "الأوراق الشخصية" to PapersActivity::class.java, "تجهيز البريد والكود" to SetupActivity::class.java)) {
            button(s, label).performClick()
            assertEquals(screen.name, started().component!!.className)
        }
        // The country field is the last one; a code that is not two letters is refused and the
        // stored country stays.
        fields(s).last().setText("E1")
        button(s, "تنزيل طرق هذا البلد").performClick()
        assertEquals("اكتب رمز البلد بحرفين مثل EG", toast())
        assertEquals("EG", Store.country(app))
    }

    @Test
    fun careSavesIntervalsMarksAReplacementAndAddsAPart() {
        Store.setTotalKm(app, 1000.0)
        OwnerSession.unlock()
        val care = Robolectric.buildActivity(CareActivity::class.java, Intent().putExtra("part", "oil_gear")).setup().get()
        // The first field is the engine oil interval, given in Eastern Arabic digits.
        fields(care)[0].setText("٣٠٠٠")
        button(care, "حفظ استحقاق زيت المحرك").performClick()
        assertEquals(3000, Store.parts(app).first { it.id == "oil_engine" }.everyKm)
        button(care, "غيّرت زيت الفتيس؟").performClick()
        // Marking the gear oil change stores the current 1000 km as its last change.
        assertEquals(1000.0, Store.parts(app).first { it.id == "oil_gear" }.lastKm, 0.0)
        button(care, "إضافة القطعة").performClick()
        // Adding with empty fields leaves two parts.
        assertEquals(2, Store.parts(app).size)
        // The name and interval fields are the third- and second-to-last.
        fields(care).let { it[it.size - 3].setText("فلتر الهواء"); it[it.size - 2].setText("10000") }
        button(care, "إضافة القطعة").performClick()
        val added = Store.parts(app).last()
        assertEquals("فلتر الهواء" to 10000, added.name to added.everyKm)
        assertTrue(texts(care).any { it.startsWith("فلتر الهواء") })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun papersListAddDeleteAndTakeAScaledPicture() {
        // The car papers open from the dashboard without an owner session.
        val dash = Host.dashboard(located = false)
        dash.findViewById<android.view.View>(R.id.papersButton).performClick()
        val intent = generateSequence { started() }.first { it.component?.className == PapersActivity::class.java.name }
        val car = Robolectric.buildActivity(PapersActivity::class.java, intent).setup().get()
        assertEquals(listOf("رخصة السيارة", "الاستمارة", "التأمين", "الفحص"), texts(car))

        OwnerSession.unlock()
        val own = Robolectric.buildActivity(PapersActivity::class.java, Intent().putExtra("personal", true)).setup().get()
        // No delete button shows on the personal list before a paper is added.
        assertFalse(views(own.window.decorView).any { it is Button && it.text == "حذف" })
        button(own, "إضافة ورقة").performClick()
        assertEquals(5, Store.papers(app).size)
        fields(own).single().setText("جواز السفر")
        button(own, "إضافة ورقة").performClick()
        val passport = Store.papers(app).last()
        assertEquals("جواز السفر", passport.title)

        val photo = File(app.cacheDir, "photo.png")
        // A 3200 by 2000 photo, saved at 1600 wide.
        photo.outputStream().use { Bitmap.createBitmap(3200, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        button(own, "صورة جواز السفر").performClick()
        val pick = shadowOf(own).nextStartedActivityForResult
        shadowOf(own).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val saved = File(app.filesDir, "papers/" + Store.papers(app).last().fileName)
        assertEquals(1600, BitmapFactory.decodeFile(saved.path).width)

        button(own, "حذف").performClick()
        // Delete removes both the image file and the paper.
        assertFalse(saved.exists() || Store.papers(app).any { it.id == passport.id })
    }

    @Test
    fun tripLogListsNewestFirstWithGapAndTappablePoints() {
        assertEquals(listOf(app.getString(R.string.no_trips)), texts(Robolectric.buildActivity(TripsActivity::class.java).setup().get()))
        // Trip a: 0 to 600000 ms, 10 minutes and 5.2 km; trip b: 900000 to 2100000 ms, 20 minutes,
        // 12.3 km with 400 m across a gap and no end point.
        Store.addTrip(app, TripRecord("a", 0L, 600_000L, 5200.0, 0.0, 30.0, 31.0, 30.1, 31.1, false, 70))
        Store.addTrip(app, TripRecord("b", 900_000L, 2_100_000L, 12300.0, 400.0, 30.1, 31.1, null, null, true, 95))
        val log = Robolectric.buildActivity(TripsActivity::class.java).setup().get()
        val lines = texts(log)
        val rows = lines.filter { it.contains(" · ") }
        // Trip b comes first as the newer one, with its maximum and the interrupted mark.
        assertTrue(rows[0].contains("12.3") && rows[0].contains("20") && rows[0].contains("أعلى 95") && rows[0].contains("انقطع"))
        assertTrue(rows[1].contains("5.2") && rows[1].contains("10"))
        assertTrue(lines.contains(app.getString(R.string.trip_gap, 0.4)))
        // Three point lines: both starts, and only trip a's end.
        assertEquals(3, lines.count { it.startsWith(app.getString(R.string.trip_start_point)) || it.startsWith(app.getString(R.string.trip_end_point)) })
        // The first end-point line belongs to trip a, so the tap opens its end coordinates.
        views(log.window.decorView).filterIsInstance<TextView>().first { it.text.startsWith(app.getString(R.string.trip_end_point)) }.performClick()
        assertEquals("https://maps.google.com/?q=30.1,31.1", started().dataString)
    }
}
