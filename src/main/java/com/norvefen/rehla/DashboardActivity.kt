package com.norvefen.rehla

import android.Manifest
import android.content.Intent
import android.content.res.ColorStateList
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.norvefen.rehla.databinding.ActivityDashboardBinding

/**
 * The dashboard: speed gauge, road view, speed-limit questions,
 * oil life and media controls.
 */
class DashboardActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDashboardBinding
    private val handler = Handler(Looper.getMainLooper())

    /** Advances the road view every 50 ms with the current speed. */
    private val tick = object : Runnable {
        // Reads Live.snap directly on every tick, so the road keeps moving between snaps at about
        // 20 frames a second.
        override fun run() {
            binding.road.speedKmh = Live.snap.speed.toFloat()
            binding.road.tick()
            handler.postDelayed(this, 50L)
        }
    }

    /**
     * Kept as one stored instance so the same reference reaches both listen and unlisten. A fresh
     * lambda in onStop would not match and would never be removed. render touches views, so it is
     * posted to the UI thread.
     */
    private val onSnap: (Snap) -> Unit = { snap -> runOnUiThread { render(snap) } }

    /**
     * Registered as a field initializer because AndroidX requires registration before the activity
     * reaches STARTED. Registering later, in a click handler, throws.
     */
    private val askPerms: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Only fine location starts the trip service. Coarse location alone leaves it stopped.
        if (it[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            ContextCompat.startForegroundService(this, Intent(this, TripService::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back sends the app to the background instead of finishing the dashboard.
        Store.ensure(this)
        binding = ActivityDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                moveTaskToBack(true)
            }
        })

        binding.lockButton.setOnClickListener { askPin() }
        binding.settingsButton.setOnClickListener { askPin() }
        binding.setupBanner.setOnClickListener { askPin() }
        binding.mediaPrev.setOnClickListener { mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS) }
        binding.mediaPlay.setOnClickListener { mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) }
        binding.mediaNext.setOnClickListener { mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT) }
        binding.mediaTitle.setOnClickListener { openOrPickMedia() }
        refreshMediaLabel()
        binding.pipaButton.setOnClickListener {
            binding.questions.visibility =
                if (binding.questions.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        binding.papersButton.setOnClickListener {
            startActivity(Intent(this, PapersActivity::class.java).putExtra("personal", false))
        }

        // The location line and the warning line both open a map.
        binding.placeText.setOnClickListener { openMaps() }
        binding.alertText.setOnClickListener { openMaps() }
        binding.tripsButton.setOnClickListener {
            startActivity(Intent(this, TripsActivity::class.java))
        }

        // Speed-limit answer buttons.
        for ((button, stop) in listOf(
            binding.limit40 to 40, binding.limit60 to 60, binding.limit80 to 80,
            binding.limit100 to 100, binding.limit120 to 120
        )) button.setOnClickListener { answerLimit(stop) }
        binding.limitLater.setOnClickListener {
            // "Later" silences asking near this place.
            val la = Live.snap.lat
            val lo = Live.snap.lon
            if (la != null && lo != null) RoadHub.hush(la, lo)
            // A known road segment is skipped; "new" and "smart" asks are not.
            val key = Live.snap.askKey
            if (key != null && key != "new" && key != "smart") RoadHub.skip(key)
            AskSense.markDone()
            binding.limitAsk.visibility = View.GONE
        }

        // Spoken answers to the question buttons.
        binding.askSpeed.setOnClickListener { say(speedLine()) }
        binding.askTrip.setOnClickListener { say(tripLine()) }
        binding.askCare.setOnClickListener { say(careLine()) }
        binding.askTrack.setOnClickListener { say(trackLine()) }

        // Oil-life bars, the "I changed it" button and the limit lock button.
        binding.changedButton.setOnClickListener { askChanged() }
        binding.limitLockButton.setOnClickListener { toggleLimitLock() }
        binding.oilEngine.setOnClickListener { openPart("oil_engine") }
        binding.oilGear.setOnClickListener { openPart("oil_gear") }

        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // POST_NOTIFICATIONS exists as a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms += Manifest.permission.POST_NOTIFICATIONS
        }
        askPerms.launch(perms.toTypedArray())

        // Show oil life from the recorded odometer right away.
        renderOils(Live.snap.totalKm)
    }

    override fun onResume() {
        super.onResume()
        refreshMediaLabel()   // a newly set app button updates live
        // First run: the setup screen opens until it is done or postponed for this run.
        if (Store.needsSetup(this) && !SetupGate.postponed) startActivity(Intent(this, SetupActivity::class.java))
    }

    override fun onStart() {
        super.onStart()
        Live.listen(onSnap)
        // Paints the current state right away instead of waiting for the next snap.
        render(Live.snap)
        // Started on every onStart and fully removed in onStop, so only one tick loop runs and
        // none runs while the screen is hidden.
        handler.post(tick)
    }

    override fun onStop() {
        handler.removeCallbacks(tick)
        Live.unlisten(onSnap)
        super.onStop()
    }

    /** Paints the gauge and the signal line. */
    private fun render(snap: Snap) {
        binding.gauge.speed = snap.speed
        binding.gauge.limit = snap.limitKmh
        binding.gauge.fixLost = snap.fixLost
        binding.gauge.over = snap.over && !snap.fixLost   // no guessing off a dead fix
        binding.gauge.odometer = getString(R.string.odo_line, snap.totalKm)

        // Refresh both oil-life bars with the latest odometer.
        renderOils(snap.totalKm)

        // tripKm is shown only while a trip is open.
        binding.tripText.text = if (snap.tripOpen) getString(R.string.trip_open, snap.tripKm)
        else getString(R.string.trip_closed)

        binding.placeText.text = when {
            snap.fixLost -> getString(R.string.fix_lost)
            snap.lat != null && snap.lon != null ->
                getString(R.string.place, snap.lat, snap.lon)
            else -> getString(R.string.waiting_fix)
        }

        // The warning line.
        binding.alertText.text = snap.banner

        binding.engineText.setText(
            when (snap.engine) {
                EngineHint.ON -> R.string.engine_on
                EngineHint.OFF -> R.string.engine_off
                EngineHint.KEY -> R.string.engine_key
            }
        )
        // State where the number came from.
        binding.limitText.text = when {
            // The first match wins: a lock beats a place limit (2), which beats a city limit (1),
            // which beats a road limit, which beats the owner's setting.
            snap.limitLocked -> getString(R.string.limit_locked, snap.limitKmh)
            snap.limitPlace == 2 -> getString(R.string.limit_place, snap.limitKmh)
            snap.limitPlace == 1 -> getString(R.string.limit_city, snap.limitKmh)
            snap.limitFromRoad -> getString(R.string.limit_road, snap.limitKmh)
            else -> getString(R.string.limit_owner, snap.limitKmh)
        }
        // The button offers the opposite of the current lock state.
        binding.limitLockButton.setText(
            getString(if (snap.limitLocked) R.string.limit_unlock else R.string.limit_lock)
        )
        binding.limitLockButton.backgroundTintList =
            ColorStateList.valueOf(if (snap.limitLocked) 0xFFB45309.toInt() else 0xFF334155.toInt())
        // A locked limit means nobody is asking for a guess.
        val asking = snap.askKey != null && !snap.limitLocked
        binding.limitAsk.visibility = if (asking) View.VISIBLE else View.GONE
        binding.engineText.setTextColor(
            when (snap.engine) {
                EngineHint.ON -> 0xFFBBF7D0.toInt()
                EngineHint.OFF -> 0xFFFDE68A.toInt()
                EngineHint.KEY -> 0xFFE2E8F0.toInt()
            }
        )

        // Until the PIN is changed from the default AND an email is
        // set, a setup reminder stays on the screen.
        val ready = !Store.pinIsDefault(this) && Store.email(this).isNotBlank()
        binding.setupBanner.visibility = if (ready) View.GONE else View.VISIBLE
    }

    /** Refreshes both oil-life bars and the "changed" button. */
    private fun renderOils(totalKm: Double) {
        val now = System.currentTimeMillis()
        val parts = Store.parts(this)
        // A part missing from the list shows as an all-zero bar.
        binding.oilEngine.bind(
            getString(R.string.oil_engine_short),
            parts.find { it.id == "oil_engine" }?.let { OilLifeRules.of(it, totalKm, now) }
                ?: OilLife(0, 0, 0, false, false))
        binding.oilGear.bind(
            getString(R.string.oil_gear_short),
            parts.find { it.id == "oil_gear" }?.let { OilLifeRules.of(it, totalKm, now) }
                ?: OilLife(0, 0, 0, false, false))

        val due = OilLifeRules.duePart(parts, totalKm, now)
        // Remembers which part the button was labelled with, so askChanged acts on that same part.
        duePart = due
        binding.changedButton.visibility = if (due != null) View.VISIBLE else View.GONE
        if (due != null) binding.changedButton.text =
            getString(R.string.changed_part, due.name)
    }

    private var duePart: Part? = null

    /** Mirrors the chosen media app's name into the player button. */
    private fun refreshMediaLabel() {
        binding.mediaTitle.text = InstalledApps.label(this, AppSlot.MEDIA)
    }

    /** Opens the chosen media app; if none is set or it fails to open,
     *  lets the owner pick one (behind the PIN) and updates the label. */
    private fun openOrPickMedia() {
        // A blank package means no media app has been chosen yet.
        if (Store.appPackage(this, AppSlot.MEDIA).isBlank()) {
            askPin { InstalledApps.pick(this, AppSlot.MEDIA) { refreshMediaLabel() } }
            return
        }
        if (!InstalledApps.launch(this, AppSlot.MEDIA)) {
            Toast.makeText(this, R.string.media_open_fail, Toast.LENGTH_SHORT).show()
            // A chosen app that fails to open is treated like none chosen: the owner is offered
            // the picker after the notice.
            askPin { InstalledApps.pick(this, AppSlot.MEDIA) { refreshMediaLabel() } }
        }
    }

    /** Locks the current limit (kept within 20–300 km/h) or unlocks it,
     *  then repaints at once. */
    private fun toggleLimitLock() {
        if (Store.limitLocked(this)) {
            Store.setLimitLock(this, false)
            Toast.makeText(this, R.string.limit_unlocked_toast, Toast.LENGTH_SHORT).show()
        } else {
            // Example: a current limit of 15 locks at 20, and 350 locks at 300.
            val value = Live.snap.limitKmh.coerceIn(20, 300)
            Store.setLimitLock(this, true, value)
            Toast.makeText(this, getString(R.string.limit_locked_toast, value),
                Toast.LENGTH_SHORT).show()
        }
        // Repaints from Store at once instead of waiting for the next snap. Locking clears askKey,
        // so the limit question hides together with the new lock state.
        render(Live.snap.copy(
            limitLocked = Store.limitLocked(this),
            limitKmh = Store.lockedLimit(this).takeIf { Store.limitLocked(this) }
                ?: Live.snap.limitKmh,
            askKey = if (Store.limitLocked(this)) null else Live.snap.askKey
        ))
    }

    private fun openPart(id: String) = askPin {
        startActivity(Intent(this, CareActivity::class.java).putExtra("part", id))
    }

    private fun askChanged() {
        // Without a due part, the button press is ignored.
        val part = duePart ?: return
        askPin {   // the PIN stands in front of parts
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.changed_part, part.name))
                .setPositiveButton(R.string.changed_yes) { _, _ -> markChanged(part) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    private fun markChanged(part: Part) {
        val list = Store.parts(this)
        val i = list.indexOfFirst { it.id == part.id }
        if (i >= 0) {
            // Restarts the part's life from the current odometer and the current time.
            list[i] = part.copy(lastKm = Store.totalKm(this), lastAtMs = System.currentTimeMillis())
            Store.saveParts(this, list)
        }
        Toast.makeText(this, getString(R.string.changed_done, part.name),
            Toast.LENGTH_LONG).show()
        renderOils(Store.totalKm(this))
    }

    /** The driver's answer to a limit question: a vote on a known
     *  segment, or a new segment for an unknown place ("new") or a
     *  guessed limit ("smart"). */
    private fun answerLimit(stop: Int) {
        // With no open question the button does nothing.
        val key = Live.snap.askKey ?: return
        val vote = SpeedVote(Store.deviceId(this), stop, System.currentTimeMillis())
        val lat = Live.snap.lat
        val lon = Live.snap.lon
        if (key == "new" || key == "smart") {
            // Unknown place or guessed limit: add a new segment ahead of here.
            if (lat == null || lon == null) return
            // The id is "u", then up to the first 8 characters of the device id, then ":" and the
            // current time in ms. This keeps ids from two devices apart, and from one device apart
            // unless two are made in the same millisecond.
            val id = "u" + Store.deviceId(this).take(8) + ":" + System.currentTimeMillis()
            val next = RoadHub.ahead(lat, lon)
            val line = RoadSeg(id, stop, lat, lon, next.first, next.second)
            RoadHub.hush(lat, lon)
            RoadHub.addLines(listOf(line))
            RoadHub.note(id, vote)
            RoadSync.enqueueLine(this, lat, lon, next.first, next.second, stop)
            RoadSync.enqueueVote(this, id, stop)
            // Skips the driver's own new segment so it is not asked about right after being
            // answered.
            RoadHub.skip(id)
        } else {
            // A known segment: the vote joins it.
            RoadHub.note(key, vote)
            RoadSync.enqueueVote(this, key, stop)
            RoadHub.skip(key)
            if (lat != null && lon != null) RoadHub.hush(lat, lon)
        }
        AskSense.markDone()
        binding.limitAsk.visibility = View.GONE
        // flush runs on its own thread so the UI thread does not wait on it.
        Thread { RoadSync.flush(this) }.start()
    }

    /** Sends a media key to whatever app holds the audio session. */
    private fun mediaKey(code: Int) {
        val audio = getSystemService(AudioManager::class.java) ?: return
        val now = SystemClock.uptimeMillis()
        // A down and an up with the same timestamps make one full press. Down alone would leave
        // the key held.
        audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
    }

    /** Opens the maps app on the current spot. */
    private fun openMaps() {
        val lat = Live.snap.lat ?: return   // no fix: nothing to open
        val lon = Live.snap.lon ?: return
        // No app chosen yet? Pick one first (behind the PIN), then go.
        if (Store.appPackage(this, AppSlot.MAPS).isBlank()) {
            // The picked-app callback opens the spot captured before the PIN was asked, not a
            // newer one.
            askPin { InstalledApps.pick(this, AppSlot.MAPS) { InstalledApps.openPlace(this, lat, lon) } }
            return
        }
        if (!InstalledApps.openPlace(this, lat, lon)) {
            Toast.makeText(this, R.string.maps_not_set, Toast.LENGTH_SHORT).show()
        }
    }

    /** Shows the text and speaks it out loud. */
    private fun say(text: String) {
        binding.alertText.text = text
        AlertSpeaker.speak(this, text)
        // Availability is checked after speak is called. The text stays on the warning line either
        // way.
        if (!AlertSpeaker.available()) Toast.makeText(this, R.string.voice_missing, Toast.LENGTH_SHORT).show()
    }

    private fun speedLine(): String = getString(R.string.say_speed, Live.snap.speed)

    private fun tripLine(): String =
        if (Live.snap.tripOpen) getString(R.string.say_trip, Live.snap.tripKm)
        else getString(R.string.say_no_trip)

    private fun careLine(): String {
        // Only the first due part in list order is spoken.
        val due = Store.parts(this).firstOrNull { Store.partDue(this, it) }
        return if (due == null) getString(R.string.say_no_part) else getString(R.string.say_part, due.name)
    }

    private fun trackLine(): String =
        if (Store.email(this).isBlank()) getString(R.string.say_no_mail)
        else getString(R.string.say_tracking)

    /**
     * The PIN gate: runs [then] at once while the owner session is open,
     * otherwise asks for the PIN first. By default it opens the settings.
     */
    private fun askPin(then: () -> Unit = {
        startActivity(Intent(this, SettingsActivity::class.java))
    }) {
        // Owner session already open: no PIN needed.
        if (OwnerSession.open()) { then(); return }
        val input = EditText(this)
        input.hint = getString(R.string.pin_hint)
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_title)
            .setView(input)
            .setPositiveButton(R.string.enter) { _, _ ->
                when (checkPin(input.text.toString())) {
                    // The session is unlocked before then() runs, so an askPin inside then()
                    // passes straight through.
                    PinResult.OK -> { OwnerSession.unlock(); then() }
                    PinResult.WRONG -> Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show()
                    PinResult.LOCKED -> Toast.makeText(this, R.string.pin_locked, Toast.LENGTH_SHORT).show()
                }
            }
            .setNeutralButton(R.string.forgot) { _, _ ->
                // Send the recovery mail and say whether it went out.
                val ok = MailCenter.recovery(this)
                Toast.makeText(
                    this,
                    if (ok) R.string.pin_sent else R.string.pin_not_sent,
                    Toast.LENGTH_LONG
                ).show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private enum class PinResult { OK, WRONG, LOCKED }

    private fun checkPin(entered: String): PinResult {
        val now = System.currentTimeMillis()
        // The lock is checked before the PIN is compared, so even the right PIN is refused until
        // lockUntil has passed.
        if (now < Store.lockUntil(this)) return PinResult.LOCKED
        if (Store.pinMatches(this, entered)) {
            Store.setFails(this, 0)
            return PinResult.OK
        }
        val fails = Store.fails(this) + 1
        // On the fifth miss in a row the counter goes back to 0 while the lock is set. After the
        // minute, the owner gets five fresh tries. A correct PIN also resets it.
        if (fails >= 5) {
            // Five misses in a row lock the PIN for a minute.
            Store.setFails(this, 0)
            // 60_000 ms is one minute from the moment of the fifth miss.
            Store.setLockUntil(this, now + 60_000L)
            // Report the attempt with the last known position.
            MailCenter.attempt(this, Live.snap.lat, Live.snap.lon)
            return PinResult.LOCKED
        }
        Store.setFails(this, fails)
        return PinResult.WRONG
    }
}
