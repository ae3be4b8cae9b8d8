/*
 * Runs the settings screen, the mail outbox and road sync under Robolectric, against a GreenMail
 * SMTPS server on port 465 and a RoadServer on 443 that serves packs from a temporary folder.
 * Sends and syncs finish off the main thread, so every check polls through eventually while the
 * looper runs. Both servers are stopped after each test.
 */
package com.norvefen.rehla

import android.widget.Button
import android.widget.EditText
import com.icegreen.greenmail.util.GreenMail
import com.norvefen.rehla.Host.app
import com.norvefen.rehla.Host.button
import com.norvefen.rehla.Host.text
import com.norvefen.rehla.Host.toast
import com.norvefen.rehla.Host.views
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.MailStandIn
import stubs.RoadServer
import java.io.File
import java.nio.file.Files

/** Mail and road data through the stand-ins of stubs/, which the host names point at. */
@RunWith(RobolectricTestRunner::class)
class StandInsTest {
    /**
     * The one account GreenMail accepts; appPassword is its password.
     */
    private val account = "car@gmail.com"
    private val appPassword = "abcdefghijklmnop"
    /**
     * Pack files written here are what the road download fetches.
     */
    private val packs = Files.createTempDirectory("packs").toFile()
    private lateinit var mail: GreenMail
    private lateinit var roads: RoadServer

    @Before fun start() {
        Host.fresh(); Store.ensure(app)
        mail = MailStandIn.start(account, appPassword)
        roads = RoadServer(packs)
    }

    @After fun stop() { mail.stop(); roads.close() }

    /** Waits up to 15 s, running the main looper, for [what]. */
    private fun eventually(what: () -> Boolean): Boolean {
        // 150 tries of 100 ms make the 15 s. Host.idle runs posted main-thread work, such as
        // toasts, before each check.
        repeat(150) { Host.idle(); if (what()) return true; Thread.sleep(100) }
        return false
    }

    /** Waits until the road queue is sent and no thread, such as an answer's flush, is still in RoadSync. */
    private fun roadSyncDone() = eventually { File(app.filesDir, "road-queue.json").readText() == "[]" } &&
        eventually { Thread.getAllStackTraces().keys.none { t -> t.stackTrace.any { it.className == RoadSync::class.java.name } } }

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun testMailNeedsTheRightAppPasswordAndTheOutboxKeepsMailUntilItGoes() {
        OwnerSession.unlock()
        val s = settings()
        val f = views(s.window.decorView).filterIsInstance<EditText>()
        // Fields are found by position: 2 takes the recipient, 3 the account and 4 a wrong
        // password.
        f[2].setText("owner@example.com"); f[3].setText(account); f[4].setText("wrong")
        button(s, "أرسل رسالة تجربة").performClick()
        assertTrue(eventually { toast() == "فشل الإرسال. راجع بريد جيميل وكلمة التطبيق" })
        // The right password, typed in spaced groups, is accepted.
        f[4].setText("abcd efgh ijkl mnop")
        button(s, "أرسل رسالة تجربة").performClick()
        assertTrue(eventually { toast() == "نجح الإرسال. راجع صندوق الوارد" })
        assertEquals("owner@example.com", mail.receivedMessages.single().allRecipients.single().toString())

        // With a wrong stored password, the queued report stays in the outbox through the 2 s
        // wait, and nothing more arrives.
        Store.setSmtp(app, account, "wrong")
        MailCenter.enqueue(app, "owner@example.com", "رحلة سيارتك — تقرير رحلة", "المسافة: 1.0 كم")
        Thread.sleep(2000)
        assertTrue(Host.outbox().contains("المسافة: 1.0 كم"))
        assertEquals(1, mail.receivedMessages.size)
        Store.setSmtp(app, account, appPassword)
        // Once the password is right, kick retries the send; the report arrives as the second
        // message and the outbox empties.
        MailCenter.kick(app)
        assertTrue(eventually { mail.receivedMessages.size == 2 && Host.outbox() == "[]" })
        val report = mail.receivedMessages[1]
        assertEquals("رحلة سيارتك — تقرير رحلة", report.subject)
        assertTrue(report.content.toString().contains("المسافة: 1.0 كم"))
    }

    @Test
    fun answersArePostedAndSharedVotesAndLinesComeBack() {
        // askKey "7:0" is the segment the 80 button votes on. The vote must reach the server, and
        // sync must go idle, before another device votes.
        val dash = Host.dashboard(located = false)
        Live.set(Snap(lat = 30.1, lon = 31.2, askKey = "7:0"))
        dash.findViewById<Button>(R.id.limit80).performClick()
        assertTrue(eventually { roads.votesFor("EG", "7:0")?.length() == 1 } && roadSyncDone())
        roads.addVote("EG", "7:0", "other-device", 60, 1234L)
        // flush pulls the server's votes, so the other device's vote joins the local list.
        RoadSync.flush(app)
        assertEquals(setOf(Store.deviceId(app), "other-device"), RoadHub.exportVotes().getValue("7:0").map { it.device }.toSet())
        Host.fresh()   // a restart: the service loads the local copy
        // Creating the service after the reset restores both votes from the local copy.
        Robolectric.buildService(TripService::class.java).create()
        assertEquals(2, RoadHub.exportVotes().getValue("7:0").size)

        // With askKey "new", the answer is a drawn line. A fresh install pulls it back with its
        // speed and latitude, along with the two votes.
        Live.set(Snap(lat = 30.2, lon = 31.3, askKey = "new"))
        dash.findViewById<Button>(R.id.limit60).performClick()
        assertTrue(roadSyncDone())
        Host.fresh()   // another device: nothing of its own
        RoadSync.flush(app)
        val line = RoadHub.exportAdded().single()
        assertEquals(60 to 30.2, line.speed to line.lat1)
        assertEquals(2, RoadHub.exportVotes().getValue("7:0").size)
    }

    @Test
    fun roadDownloadGivesTheRoadLimitAndAnUnknownCountryIsNotReady() {
        val lon = 31.2357
        // A 90 km/h segment from 30.0440 to 30.0540 along one longitude.
        File(packs, "EG.rmap").writeBytes(Host.rmap("EG", 5L to doubleArrayOf(30.0440, lon, 30.0540, lon), speed = 90))
        OwnerSession.unlock()
        val s = settings()
        // The lowercase code is accepted, and the pack is saved as roads/EG.rmap.
        views(s.window.decorView).filterIsInstance<EditText>().last().setText("eg")
        button(s, "تنزيل طرق هذا البلد").performClick()
        assertTrue(eventually { toast() == "تم تنزيل طرق EG" })
        assertTrue(File(app.filesDir, "roads/EG.rmap").exists())

        val dash = Host.dashboard()
        Host.startedService()
        // Two fixes on the segment, about 17 m apart in one second, are enough to show its 90.
        Host.Gps().apply { at(0.0, 30.0450, lon, 60.0); at(1.0, 30.04515, lon, 60.0) }
        assertEquals(app.getString(R.string.limit_road, 90), text(dash, R.id.limitText))

        Live.set(Snap(lat = 30.2, lon = 31.3, askKey = "new"))   // a line the driver draws
        dash.findViewById<Button>(R.id.limit100).performClick()
        assertTrue(roadSyncDone())
        val lines = RoadHub.exportAdded().map { it.key }.toSet()
        assertTrue(lines.isNotEmpty())
        // Toasts are cleared so the wait sees the second download's toast, not the first one.
        ShadowToast.reset()
        button(s, "تنزيل طرق هذا البلد").performClick()   // the same country again
        assertTrue(eventually { toast() == "تم تنزيل طرق EG" })
        assertEquals(lines, RoadHub.exportAdded().map { it.key }.toSet())

        // ZZ has no file in the served folder, and the app reports that country as not ready.
        views(s.window.decorView).filterIsInstance<EditText>().last().setText("ZZ")
        button(s, "تنزيل طرق هذا البلد").performClick()
        assertTrue(eventually { toast() == "هذا البلد غير جاهز على السيرفر بعد" })
    }
}
