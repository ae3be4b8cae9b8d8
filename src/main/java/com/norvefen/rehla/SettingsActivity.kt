/*
 * Builds an owner-only settings screen as one vertical form, then stores what the owner typed into
 * Store when Save is pressed. The entry fields are created in onCreate and passed as views to save
 * and sendProbe, which read their text only when a button is tapped. downloadRoads and sendProbe
 * do their network work on background threads and report back with a toast on the UI thread. Other
 * buttons open the trips, setup, care, papers and battery screens, or test the voice alert. Store
 * is the shared state: onCreate reads it to fill the fields, and the button handlers write to it.
 */
package com.norvefen.rehla

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL

class SettingsActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The owner gate runs first. If OwnerSession.open() returns false, the screen closes
        // before any stored value is read or shown.
        if (!OwnerSession.open()) { finish(); return }
        // Store.ensure runs before the fields below read their current values from Store.
        Store.ensure(this)
        // Only the second part of the pair is used. Every view below is added to this root in call
        // order, so the order of addView calls is the order on screen.
        val (_, root) = FormUi.openForm(this)

        root.addView(FormUi.body(this, "من هنا تُضبط التحذيرات والبريد والعداد. السائق لا يصل إلى هذه الشاشة."))

        root.addView(FormUi.heading(this, getString(R.string.warn_section)))
        root.addView(FormUi.body(this, getString(R.string.warn_limit)))
        val limit = FormUi.field(this, Store.speedLimit(this).toString(), "حد التحذير")
        root.addView(limit)
        root.addView(FormUi.body(this, getString(R.string.warn_stop)))
        val stop = FormUi.field(this, Store.stopMinutes(this).toString(), "دقائق التوقف")
        root.addView(stop)

        root.addView(FormUi.heading(this, "طريقة ضبط البريد"))
        root.addView(FormUi.note(this, "الرسائل تخرج من جيميل. هذان السطران مكتوبان ولا يُعدّ َلان:\nخادم الإرسال: smtp.gmail.com\nالمنفذ: 465\n\n1) فعّل التحقق بخطوتين في حساب جيميل.\n2) أنشئ كلمة مرور التطبيق من:\nhttps://myaccount.google.com/apppasswords\nكلمة جيميل العادية لا تُقبل. الكلمة 16 حرفاً.\n3) املأ الخانات الثلاث تحت هذه الخطوات فقط.\nالمسافات في كلمة التطبيق تُحذف وحدها.\nالتنبيه على الشاشة يفتح مكان الحدث حتى بلا بريد."))
        root.addView(FormUi.body(this, "بريد الاستلام: من تصله الرسائل، ويجوز أن يكون ياهو"))
        val email = FormUi.field(this, Store.email(this), "بريد الاستلام")
        root.addView(email)
        root.addView(FormUi.body(this, "بريد جيميل الذي يُرسل منه"))
        val user = FormUi.field(this, Store.smtpUser(this), "بريد جيميل")
        root.addView(user)
        root.addView(FormUi.body(this, "كلمة مرور التطبيق. اتركها فارغة إن لم ترد تغييرها."))
        // The password field always starts empty. Both save and sendProbe treat a blank entry as
        // "keep the stored password".
        val pass = FormUi.field(this, "", "كلمة مرور التطبيق")
        root.addView(pass)
        val probe = FormUi.action(this, "أرسل رسالة تجربة", 0xFF0F766E.toInt())
        probe.setOnClickListener {
            sendProbe(email, user, pass)
        }
        root.addView(probe)

        root.addView(FormUi.body(this, "عداد الكيلومتر الدائم. تغيير الزيت لا يصفّره."))
        // The value is shown with one decimal, so a stored 1234.56 appears as 1234.6. If the owner
        // saves without editing it, the rounded value is what gets parsed back and stored.
        val km = FormUi.field(this, "%.1f".format(Store.totalKm(this)), "عداد الكيلومتر الدائم")
        root.addView(km)

        root.addView(FormUi.heading(this, "تغيير الكود"))
        // These fields start empty. Leaving the new-code field blank makes save skip the whole PIN
        // change.
        val current = FormUi.field(this, "", "الكود الحالي")
        val newer = FormUi.field(this, "", "الكود الجديد")
        val again = FormUi.field(this, "", "تأكيد الكود")
        listOf(current, newer, again).forEach { root.addView(it) }
        val save = FormUi.action(this, "حفظ")
        // save gets the views themselves, so it reads whatever text they hold at the moment of the
        // tap.
        save.setOnClickListener { this@SettingsActivity.save(email, limit, stop, km, user, pass, current, newer, again) }
        root.addView(save)
        val trips = FormUi.action(this, "سجل الرحلات", 0xFF334155.toInt())
        trips.setOnClickListener { startActivity(Intent(this, TripsActivity::class.java)) }
        root.addView(trips)

        root.addView(FormUi.heading(this, "الوسائط"))
        root.addView(FormUi.body(this,
            "اختر مشغّل الموسيقى أو الراديو من برامج هذه الشاشة. الضغط على اسمه في شريط الوسائط يفتحه."))
        val mediaNow = FormUi.body(this,
            "المشغّل الحالي: " + InstalledApps.label(this, AppSlot.MEDIA))
        root.addView(mediaNow)
        val mediaPick = FormUi.action(this, getString(R.string.media_choose), 0xFF0F766E.toInt())
        // The callback reads the label again after a pick, so the line above shows the new choice
        // without reopening the screen.
        mediaPick.setOnClickListener { InstalledApps.pick(this, AppSlot.MEDIA) {
            mediaNow.text = "المشغّل الحالي: " + InstalledApps.label(this, AppSlot.MEDIA) } }
        root.addView(mediaPick)

        root.addView(FormUi.heading(this, "الخرائط"))
        root.addView(FormUi.body(this,
            "اختر خرائط جوجل أو رادار بوت أو أي برنامج خرائط على الشاشة. الضغط على المكان في العداد يفتحه."))
        val mapsNow = FormUi.body(this,
            "الخرائط الحالية: " + InstalledApps.label(this, AppSlot.MAPS))
        root.addView(mapsNow)
        val mapsPick = FormUi.action(this, getString(R.string.maps_choose), 0xFF0F766E.toInt())
        // This works the same way as the media picker, but for the MAPS slot and its own label.
        mapsPick.setOnClickListener { InstalledApps.pick(this, AppSlot.MAPS) {
            mapsNow.text = "الخرائط الحالية: " + InstalledApps.label(this, AppSlot.MAPS) } }
        root.addView(mapsPick)
        val setupGuide = FormUi.action(this, "تجهيز البريد والكود", 0xFF334155.toInt())
        setupGuide.setOnClickListener {
            startActivity(Intent(this, SetupActivity::class.java))
        }
        root.addView(setupGuide)

        root.addView(FormUi.body(this,
            "ينزّ َل بلد واحد. بلد آخر يُضاف من هنا عند الحاجة. " + getString(R.string.osm_credit)))
        // The field is prefilled with the stored country. downloadRoads trims it and upper-cases
        // it before checking it.
        val country = FormUi.field(this, Store.country(this), "رمز البلد مثل EG")
        root.addView(country)
        val roads = FormUi.action(this, "تنزيل طرق هذا البلد", 0xFF334155.toInt())
        roads.setOnClickListener { downloadRoads(country.text.toString()) }
        root.addView(roads)

        val care = FormUi.action(this, "إضافة القطع والصيانة", 0xFF334155.toInt())
        care.setOnClickListener { startActivity(Intent(this, CareActivity::class.java)) }
        root.addView(care)
        val papers = FormUi.action(this, "الأوراق الشخصية", 0xFF334155.toInt())
        papers.setOnClickListener {
            // The "personal" extra is set to true, which separates this entry into PapersActivity
            // from any other.
            startActivity(Intent(this, PapersActivity::class.java).putExtra("personal", true)) }
        root.addView(papers)
        val voice = FormUi.action(this, "تجربة الصوت", 0xFF334155.toInt())
        voice.setOnClickListener { AlertSpeaker.speak(this, "تيل الفرامل يحتاج استبدال") }
        root.addView(voice)
        val battery = FormUi.action(this, "إعدادات البطارية والبدء التلقائي", 0xFF334155.toInt())
        battery.setOnClickListener {
            startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
        root.addView(battery)
        root.addView(FormUi.body(this,
            "على الشاشات الصينية فعّل البدء التلقائي من إعدادات المصنع مرة واحدة. " +
            "البرنامج يبقى في الخلفية والتنبيه يبقى ظاهراً. الإصدار 0.1.22"))
    }

    /** ينزّل ملف طرق البلد ثم ملف مناطقه إن وُجد على السيرفر. */
    private fun downloadRoads(raw: String) {
        // For example, " eg " becomes "EG" and passes the check. "EGY" or "E1" fails it, shows the
        // toast, and stores nothing.
        val code = raw.trim().uppercase()
        if (!code.matches(Regex("[A-Z]{2}"))) {
            Toast.makeText(this, "اكتب رمز البلد بحرفين مثل EG", Toast.LENGTH_SHORT).show()
            return
        }
        // The country is stored before the download starts, so it stays saved even if the download
        // fails.
        Store.setCountry(this, code)
        Toast.makeText(this, "جارٍ تنزيل $code", Toast.LENGTH_SHORT).show()
        // Network and file work run on a plain background thread. The result toast is posted back
        // with runOnUiThread.
        Thread {
            val ok = try {
                val conn = URL("https://roads-server.example/rehla-roads/$code.rmap")
                    .openConnection() as HttpURLConnection
                // The connect timeout is 20 seconds and the read timeout is 120 seconds. The zones
                // request below uses the same values.
                conn.connectTimeout = 20_000; conn.readTimeout = 120_000
                // Any status outside 200..299 counts as failure, and no file is written.
                if (conn.responseCode !in 200..299) false else {
                    val dir = File(filesDir, "roads").apply { mkdirs() }
                    val out = File(dir, "$code.rmap")
                    // The response body is copied into roads/CODE.rmap under filesDir, replacing
                    // any earlier file with that name.
                    conn.inputStream.use { input ->
                        out.outputStream().use { input.copyTo(it) }
                    }
                    // The pack is parsed from the saved file, not from the network stream. A parse
                    // exception falls to the catch below, and ok becomes false.
                    val pack = FileInputStream(out).use { stream -> RoadPack.read(stream) }
                    RoadHub.remember(pack)
                    // The local votes and lines go back on top, as at the service's start.
                    RoadSync.loadLocal(this)
                    // ملف المناطق اختياري: غيابه على السيرفر لا يُفشل التنزيل.
                    val zones = File(dir, "$code.zones")
                    val z = URL("https://roads-server.example/rehla-roads/$code.zones")
                        .openConnection() as HttpURLConnection
                    z.connectTimeout = 20_000; z.readTimeout = 120_000
                    // If the zones request returns a status outside 200..299, it is skipped and
                    // the download still reports success.
                    if (z.responseCode in 200..299) {
                        z.inputStream.use { input -> zones.outputStream().use { input.copyTo(it) } }
                        RoadHub.loadZones(FileInputStream(zones))
                    }
                    true
                }
            } catch (e: Exception) { false }
            runOnUiThread {
                Toast.makeText(this,
                    if (ok) "تم تنزيل طرق $code" else "هذا البلد غير جاهز على السيرفر بعد",
                    Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    private fun save(email: EditText, limit: EditText, stop: EditText, km: EditText,
                     user: EditText, pass: EditText,
                     current: EditText, newer: EditText, again: EditText) {
        // The old address is read before setEmail overwrites it. It is used for the change notice
        // and as the recipient of the PIN-change notice.
        val oldEmail = Store.email(this)
        val newEmail = email.text.toString().trim()
        // يُبلَّغ البريد القديم بطلب تغيير بريد الاستلام.
        if (oldEmail.isNotBlank() && oldEmail != newEmail) MailCenter.enqueue(this,
            oldEmail, "رحلة سيارتك — تغيير البريد",
            "طُلب تغيير بريد الاستلام إلى $newEmail")
        Store.setEmail(this, newEmail)
        // الحقل غير الصالح يُبقي القيمة المحفوظة.
        Store.setSpeedLimit(this, Digits.western(limit.text.toString()).toIntOrNull() ?: Store.speedLimit(this))
        // Stop minutes follow the same rule as the limit: text that does not parse, such as "ten",
        // keeps the stored value.
        Store.setStopMinutes(this, Digits.western(stop.text.toString()).toIntOrNull() ?: Store.stopMinutes(this))
        Store.setTotalKm(this, Digits.western(km.text.toString()).replace(',', '.').toDoubleOrNull() ?: Store.totalKm(this))
        val password = pass.text.toString()
        // A blank password keeps the stored one. The sender address is stored as typed.
        Store.setSmtp(this, user.text.toString(), if (password.isBlank()) Store.smtpPass(this) else password)

        // The PIN block runs only when a new code was typed. By this point the email, limits,
        // kilometre count and SMTP details are already stored, whatever happens below.
        if (newer.text.isNotBlank()) {
            if (!Store.pinMatches(this, current.text.toString())) {
                // A wrong current code is reported through MailCenter.attempt with the latest
                // position from Live.snap. The screen stays open.
                MailCenter.attempt(this, Live.snap.lat, Live.snap.lon)
                Toast.makeText(this, "الكود الحالي غير صحيح", Toast.LENGTH_SHORT).show()
                return
            }
            // Both entries pass through Digits.western before being compared.
            if (Digits.western(newer.text.toString()) != Digits.western(again.text.toString())) {
                Toast.makeText(this, "التأكيد غير مطابق", Toast.LENGTH_SHORT).show()
                return
            }
            // The notice goes to the old address, or to the new one when no old address was
            // stored. It is queued before setPin runs.
            MailCenter.enqueue(this, if (oldEmail.isBlank()) newEmail else oldEmail,
                "رحلة سيارتك — تغيير الكود",
                "تم تغيير كود المالك. الرسالة بلا أرقام الكود.")
            Store.setPin(this, newer.text.toString())
        }
        Toast.makeText(this, "حُفظ", Toast.LENGTH_SHORT).show()
        // The screen closes only when saving got past every check above.
        finish()
    }

    private fun sendProbe(email: EditText, user: EditText, pass: EditText) {
        val to = email.text.toString().trim()
        val from = user.text.toString().trim()
        // A blank field falls back to the stored app password, so an earlier saved one can still
        // be tested.
        val password = pass.text.toString().ifBlank { Store.smtpPass(this) }
        if (to.isBlank() || from.isBlank() || password.isBlank()) {
            Toast.makeText(
                this,
                "اكتب بريد الاستلام وبريد جيميل وكلمة التطبيق",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // The address and SMTP details are stored before the send, so they stay saved even if the
        // probe fails.
        Store.setEmail(this, to)
        Store.setSmtp(this, from, password)
        Toast.makeText(this, "جارٍ إرسال رسالة التجربة", Toast.LENGTH_SHORT).show()
        Thread {
            // MailCenter.probe runs on this background thread. Its boolean result picks the
            // success or failure message below.
            val ok = MailCenter.probe(this, to)
            runOnUiThread {
                Toast.makeText(
                    this,
                    if (ok) "نجح الإرسال. راجع صندوق الوارد"
                    else "فشل الإرسال. راجع بريد جيميل وكلمة التطبيق",
                    Toast.LENGTH_LONG
                ).show()
            }
        }.start()
    }
}
