/*
 * Keeps every app setting and the running trip's state in one private SharedPreferences file, with
 * a read function and a write function for each key. ensure seeds the defaults once, guarded by a
 * "seeded" flag: the factory PIN, the limits, the scene and JSON lists of parts and papers. Exact
 * doubles such as the odometer, trip meters and gap meters are stored as raw bits in a Long.
 * Coordinates are stored as strings, so a missing point reads as null rather than 0.0. Parts,
 * papers and completed trips are JSON arrays held in string keys, and each save rewrites the whole
 * array.
 */
package com.norvefen.rehla

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

// كل الحالة تُقرأ وتُكتب عبر SharedPreferences
object Store {
    /**
     * Name of the single preferences file that every accessor below opens.
     */
    private const val PREFS = "rehla"
    // إعدادات خادم البريد ثابتة، وتُكتب تلقائياً عند حفظ المستخدم وكلمة المرور في setSmtp.
    const val SMTP_HOST = "smtp.gmail.com"
    /**
     * smtpPort returns this constant directly and never reads back the value that setSmtp stores.
     */
    const val SMTP_PORT = 465
    // رمز المصنع يُكتب في أول تشغيل، ويبقى الإعداد ناقصاً حتى يُغيَّر.
    const val DEFAULT_PIN = "123456"

    /**
     * Each call looks the file up again, and every write goes through apply, so a later read in
     * the same process sees the new value at once.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Calling this again changes nothing because the seeded flag short-circuits it. Email and SMTP
     * credentials are not seeded, so needsSetup stays true after the first run.
     */
    fun ensure(ctx: Context) {
        val p = prefs(ctx)
        if (p.getBoolean("seeded", false)) return
        p.edit()
            .putBoolean("seeded", true)
            .putString("pin", DEFAULT_PIN)
            .putInt("speedLimit", 120)
            .putInt("stopMinutes", 3)
            .putInt("scene", 1)
            .putString("parts", defaultParts().toString())
            .putString("papers", defaultPapers().toString())
            .apply()
    }

    // --- الإيميل ---
    fun email(ctx: Context): String = prefs(ctx).getString("email", "") ?: ""
    /**
     * Leading and trailing spaces are stripped before storing.
     */
    fun setEmail(ctx: Context, value: String) { prefs(ctx).edit().putString("email", value.trim()).apply() }

    // --- حد السرعة (كم/س) ---
    fun speedLimit(ctx: Context): Int = prefs(ctx).getInt("speedLimit", 120)
    fun setSpeedLimit(ctx: Context, value: Int) {
        // Values are clamped before storing, so 10 is saved as 20 and 500 as 300.
        prefs(ctx).edit().putInt("speedLimit", value.coerceIn(20, 300)).apply()
    }

    // --- قفل حد السرعة ---
    fun limitLocked(ctx: Context): Boolean = prefs(ctx).getBoolean("limitLocked", false)
    /**
     * When no locked value has ever been saved, this falls back to the current speedLimit and then
     * clamps it. With speedLimit 120 and no lockedLimit it returns 120.
     */
    fun lockedLimit(ctx: Context): Int =
        prefs(ctx).getInt("lockedLimit", speedLimit(ctx)).coerceIn(20, 300)

    /**
     * The default for kmh is evaluated at call time, so toggling the lock without a kmh rewrites
     * the existing locked value unchanged.
     */
    fun setLimitLock(ctx: Context, locked: Boolean, kmh: Int = lockedLimit(ctx)) {
        prefs(ctx).edit()
            .putBoolean("limitLocked", locked)
            .putInt("lockedLimit", kmh.coerceIn(20, 300))
            .apply()
    }

    // --- مهلة الوقوف (دقائق) ---
    fun stopMinutes(ctx: Context): Int = prefs(ctx).getInt("stopMinutes", 3).coerceAtLeast(1)
    /**
     * The setter clamps to 1..30, while the getter only ensures the value is at least 1.
     */
    fun setStopMinutes(ctx: Context, value: Int) {
        prefs(ctx).edit().putInt("stopMinutes", value.coerceIn(1, 30)).apply()
    }

    // --- المشهد (1..4) ---
    fun scene(ctx: Context): Int = prefs(ctx).getInt("scene", 1).coerceIn(1, 4)
    /**
     * The scene is clamped on both write and read, so a stored 0 still reads as 1.
     */
    fun setScene(ctx: Context, value: Int) { prefs(ctx).edit().putInt("scene", value.coerceIn(1, 4)).apply() }

    // --- تطبيق الوسائط ---
    fun mediaPackage(ctx: Context): String = appPackage(ctx, AppSlot.MEDIA)
    fun mediaActivity(ctx: Context): String = appActivity(ctx, AppSlot.MEDIA)
    /**
     * Shortcut for setApp with the MEDIA slot.
     */
    fun setMediaApp(ctx: Context, packageName: String, activityName: String) =
        setApp(ctx, AppSlot.MEDIA, packageName, activityName)

    // دوال عامة لأي AppSlot؛ للخرائط مفاتيحها، وما عداها يشترك في مفاتيح الوسائط.
    fun appPackage(ctx: Context, slot: AppSlot): String =
        prefs(ctx).getString(pkgKey(slot), "") ?: ""

    /**
     * Returns an empty string when the slot has never been set.
     */
    fun appActivity(ctx: Context, slot: AppSlot): String =
        prefs(ctx).getString(actKey(slot), "") ?: ""

    /**
     * Package and activity are trimmed and written in one edit, so they are always saved together.
     */
    fun setApp(ctx: Context, slot: AppSlot, packageName: String, activityName: String) {
        prefs(ctx).edit()
            .putString(pkgKey(slot), packageName.trim())
            .putString(actKey(slot), activityName.trim())
            .apply()
    }

    /**
     * Only MAPS has its own keys. Every other slot shares mediaPkg and mediaAct, so writing one
     * non-maps slot changes what the others read.
     */
    private fun pkgKey(slot: AppSlot) = if (slot == AppSlot.MAPS) "mapsPkg" else "mediaPkg"
    private fun actKey(slot: AppSlot) = if (slot == AppSlot.MAPS) "mapsAct" else "mediaAct"

    // --- PIN: يُوحَّد بالأرقام الغربية قبل الحفظ والمقارنة ---
    fun pin(ctx: Context): String = prefs(ctx).getString("pin", DEFAULT_PIN) ?: DEFAULT_PIN

    /**
     * The stored PIN is normalized before the comparison, so any stored form that normalizes to
     * DEFAULT_PIN still counts as default.
     */
    fun pinIsDefault(ctx: Context): Boolean = Digits.western(pin(ctx)) == DEFAULT_PIN

    // يلزم الإعداد ما دام الرمز افتراضياً أو بيانات البريد ناقصة.
    fun needsSetup(ctx: Context): Boolean =
        pinIsDefault(ctx) || email(ctx).isBlank() || smtpUser(ctx).isBlank() || smtpPass(ctx).isBlank()

    /**
     * Both sides are normalized, so a value that never went through setPin, such as the seeded
     * default, is compared in the same form as the entry.
     */
    fun pinMatches(ctx: Context, entered: String): Boolean =
        Digits.western(entered) == Digits.western(pin(ctx))

    /**
     * The PIN is stored already normalized, which keeps pinMatches and pinIsDefault consistent.
     */
    fun setPin(ctx: Context, value: String) {
        prefs(ctx).edit().putString("pin", Digits.western(value)).apply()
    }

    // --- عداد الكيلومترات الكلي (يُخزَّن كبتات Double في Long) ---
    fun totalKm(ctx: Context): Double =
        Double.fromBits(prefs(ctx).getLong("totalKm", 0L))

    /**
     * A negative total is stored as 0.0.
     */
    fun setTotalKm(ctx: Context, km: Double) {
        prefs(ctx).edit().putLong("totalKm", km.coerceAtLeast(0.0).toRawBits()).apply()
    }

    /**
     * Converts meters to kilometres before adding, so 250 m raises the total by 0.25 km. Zero and
     * negative distances are ignored.
     */
    fun addMeters(ctx: Context, meters: Double) {
        if (meters <= 0) return
        setTotalKm(ctx, totalKm(ctx) + meters / 1000.0)
    }

    // --- إعدادات SMTP: الخادم والمنفذ ثابتان (Gmail SSL) ---
    fun smtpHost(ctx: Context): String = SMTP_HOST

    /**
     * The context is unused, and the port is always the constant.
     */
    fun smtpPort(ctx: Context): Int = SMTP_PORT

    /**
     * Returns an empty string until setSmtp has saved a user.
     */
    fun smtpUser(ctx: Context): String = prefs(ctx).getString("smtpUser", "") ?: ""

    // تُزال المسافات من كلمة مرور التطبيق.
    fun smtpPass(ctx: Context): String =
        (prefs(ctx).getString("smtpPass", "") ?: "").filterNot { it.isWhitespace() }

    // يحفظ المستخدم وكلمة المرور، ويكتب معهما الخادم والمنفذ الثابتين.
    fun setSmtp(ctx: Context, user: String, pass: String) {
        // The host and port are written alongside the credentials, but smtpHost and smtpPort
        // return the constants. All whitespace is removed from the password, so "abcd efgh" is
        // stored as "abcdefgh".
        prefs(ctx).edit()
            .putString("smtpHost", SMTP_HOST)
            .putInt("smtpPort", SMTP_PORT)
            .putString("smtpUser", user.trim())
            .putString("smtpPass", pass.filterNot { it.isWhitespace() })
            .apply()
    }

    // --- حالة الرحلة الجارية ---
    fun tripOpen(ctx: Context): Boolean = prefs(ctx).getBoolean("tripOpen", false)
    /**
     * This flag is stored independently of tripStart and the other trip keys.
     */
    fun setTripOpen(ctx: Context, open: Boolean) { prefs(ctx).edit().putBoolean("tripOpen", open).apply() }

    /**
     * Returns 0 when no start time has been saved.
     */
    fun tripStart(ctx: Context): Long = prefs(ctx).getLong("tripStart", 0L)
    fun setTripStart(ctx: Context, ms: Long) { prefs(ctx).edit().putLong("tripStart", ms).apply() }

    // إحداثي بداية الرحلة.
    fun tripStartLat(ctx: Context): Double? =
        prefs(ctx).getString("tripSLat", null)?.toDoubleOrNull()
    /**
     * Returns null both when the key is absent and when the stored text does not parse as a
     * number.
     */
    fun tripStartLon(ctx: Context): Double? =
        prefs(ctx).getString("tripSLon", null)?.toDoubleOrNull()
    /**
     * The two coordinates are stored as decimal strings in one edit, so a point is never half
     * written.
     */
    fun setTripStartPoint(ctx: Context, lat: Double, lon: Double) {
        prefs(ctx).edit().putString("tripSLat", lat.toString())
            .putString("tripSLon", lon.toString()).apply()
    }

    /**
     * Read from raw Long bits. With no stored value, the default 0L reads as 0.0.
     */
    fun tripMeters(ctx: Context): Double = Double.fromBits(prefs(ctx).getLong("tripMeters", 0L))
    /**
     * Unlike setTotalKm, this value is not clamped.
     */
    fun setTripMeters(ctx: Context, meters: Double) {
        prefs(ctx).edit().putLong("tripMeters", meters.toRawBits()).apply()
    }

    /**
     * Millisecond timestamp, where 0 means none has been recorded.
     */
    fun lastFix(ctx: Context): Long = prefs(ctx).getLong("lastFix", 0L)
    fun setLastFix(ctx: Context, ms: Long) { prefs(ctx).edit().putLong("lastFix", ms).apply() }

    /**
     * Millisecond timestamp, where 0 means no mail has been recorded.
     */
    fun lastMail(ctx: Context): Long = prefs(ctx).getLong("lastMail", 0L)
    fun setLastMail(ctx: Context, ms: Long) { prefs(ctx).edit().putLong("lastMail", ms).apply() }

    // --- تجاوز السرعة، بداية الوقوف، وآخر نقطة ---
    fun wasOver(ctx: Context): Boolean = prefs(ctx).getBoolean("wasOver", false)
    /**
     * This stored flag lets the previous over-limit state carry across reads.
     */
    fun setWasOver(ctx: Context, value: Boolean) { prefs(ctx).edit().putBoolean("wasOver", value).apply() }
    fun stopSince(ctx: Context): Long = prefs(ctx).getLong("stopSince", 0L)
    /**
     * Millisecond timestamp, 0 when unset.
     */
    fun setStopSince(ctx: Context, ms: Long) { prefs(ctx).edit().putLong("stopSince", ms).apply() }
    /**
     * A missing or unparsable value reads as null.
     */
    fun lastLat(ctx: Context): Double? = prefs(ctx).getString("lastLat", null)?.toDoubleOrNull()
    fun lastLon(ctx: Context): Double? = prefs(ctx).getString("lastLon", null)?.toDoubleOrNull()
    /**
     * Latitude and longitude are written together as strings.
     */
    fun setLastPoint(ctx: Context, lat: Double, lon: Double) {
        prefs(ctx).edit().putString("lastLat", lat.toString())
            .putString("lastLon", lon.toString()).apply()
    }

    // --- محاولات PIN الخاطئة والقفل المؤقت ---
    fun fails(ctx: Context): Int = prefs(ctx).getInt("fails", 0)
    /**
     * The count is stored as given, with no clamping.
     */
    fun setFails(ctx: Context, n: Int) { prefs(ctx).edit().putInt("fails", n).apply() }
    fun lockUntil(ctx: Context): Long = prefs(ctx).getLong("lockUntil", 0L)
    /**
     * Millisecond timestamp, 0 when unset.
     */
    fun setLockUntil(ctx: Context, ms: Long) { prefs(ctx).edit().putLong("lockUntil", ms).apply() }
    fun lastAttemptMail(ctx: Context): Long = prefs(ctx).getLong("lastAttemptMail", 0L)
    /**
     * Millisecond timestamp, 0 when unset.
     */
    fun setLastAttemptMail(ctx: Context, ms: Long) { prefs(ctx).edit().putLong("lastAttemptMail", ms).apply() }

    // --- وقت آخر استعادة ---
    fun lastRecovery(ctx: Context): Long = prefs(ctx).getLong("lastRecovery", 0L)
    /**
     * Millisecond timestamp, 0 when unset.
     */
    fun setLastRecovery(ctx: Context, ms: Long) { prefs(ctx).edit().putLong("lastRecovery", ms).apply() }

    // --- آخر يوم أُرسل فيه بريد لكل قطعة ---
    fun partMailDay(ctx: Context, id: String): String = prefs(ctx).getString("partDay_$id", "") ?: ""
    /**
     * Each part id gets its own key, and the day string is stored unchanged.
     */
    fun setPartMailDay(ctx: Context, id: String, day: String) {
        prefs(ctx).edit().putString("partDay_$id", day).apply()
    }

    // --- القطع ---
    fun parts(ctx: Context): MutableList<Part> {
        // id and name are required, and getString throws if either is missing. Absent numbers fall
        // back to optInt's 0, optLong's 0 and optDouble's NaN, so a part with no lastKm never
        // comes out due by distance.
        val arr = JSONArray(prefs(ctx).getString("parts", "[]") ?: "")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Part(
                id = o.getString("id"),
                name = o.getString("name"),
                everyKm = o.optInt("everyKm"),
                everyDays = o.optInt("everyDays"),
                lastKm = o.optDouble("lastKm"),
                lastAtMs = o.optLong("lastAt"),
            )
        }.toMutableList()
    }

    /**
     * Replaces the whole stored list, so callers must pass every part, not only the changed one.
     */
    fun saveParts(ctx: Context, parts: List<Part>) {
        val arr = JSONArray()
        parts.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id).put("name", it.name)
                    .put("everyKm", it.everyKm).put("everyDays", it.everyDays)
                    .put("lastKm", it.lastKm).put("lastAt", it.lastAtMs)
            )
        }
        // A single string write keeps the list consistent in one step.
        prefs(ctx).edit().putString("parts", arr.toString()).apply()
    }

    // --- الأوراق الرسمية ---
    fun papers(ctx: Context): List<Paper> {
        // A blank file value reads back as null, which mirrors savePapers writing "" for a null
        // fileName.
        val arr = JSONArray(prefs(ctx).getString("papers", "[]") ?: "")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Paper(
                id = o.getString("id"),
                title = o.getString("title"),
                personal = o.optBoolean("personal"),
                fileName = o.optString("file").ifBlank { null },
            )
        }
    }

    /**
     * Rewrites the entire papers list.
     */
    fun savePapers(ctx: Context, papers: List<Paper>) {
        val arr = JSONArray()
        papers.forEach {
            arr.put(
                JSONObject().put("id", it.id).put("title", it.title)
                    .put("personal", it.personal).put("file", it.fileName ?: "")
            )
        }
        prefs(ctx).edit().putString("papers", arr.toString()).apply()
    }

    // --- القطعة مستحقة بالمسافة أو بالمدة ---
    fun partDue(ctx: Context, part: Part, now: Long = System.currentTimeMillis()): Boolean {
        // Due by distance once the gap reaches the interval. With a total of 12,400 km, lastKm
        // 7,000 and everyKm 5,000, the gap is 5,400, so the part is due.
        val dueByKm = part.everyKm > 0 && totalKm(ctx) - part.lastKm >= part.everyKm
        // Whole days are truncated by integer division, so 89.9 days counts as 89. A lastAtMs of 0
        // or less means there is no date to count from.
        val days = if (part.lastAtMs <= 0) 0 else ((now - part.lastAtMs) / 86_400_000L).toInt()
        // An everyDays of 0 turns the time check off, and a part without a date is never due by
        // time.
        val dueByTime = part.everyDays > 0 && part.lastAtMs > 0 && days >= part.everyDays
        return dueByKm || dueByTime
    }

    // --- بذور أولية ---
    private fun defaultParts(): JSONArray = JSONArray()
        .put(part("oil_engine", "زيت المحرك", 5000, 180))
        .put(part("oil_gear", "زيت الفتيس", 40000, 365))

    /**
     * Seeded parts start at 0 km with the seeding time as their date, so their intervals count
     * from that moment.
     */
    private fun part(id: String, name: String, km: Int, days: Int): JSONObject =
        JSONObject().put("id", id).put("name", name)
            .put("everyKm", km).put("everyDays", days)
            .put("lastKm", 0.0).put("lastAt", System.currentTimeMillis())

    /**
     * Exactly one of the five seeded papers is marked personal.
     */
    private fun defaultPapers(): JSONArray = JSONArray()
        .put(paper("car_reg", "رخصة السيارة", false))
        .put(paper("car_form", "الاستمارة", false))
        .put(paper("car_ins", "التأمين", false))
        .put(paper("car_insp", "الفحص", false))
        .put(paper("drive", "رخصة القيادة", true))

    /**
     * An empty file string is stored here, which papers reads back as null.
     */
    private fun paper(id: String, title: String, personal: Boolean): JSONObject =
        JSONObject().put("id", id).put("title", title).put("personal", personal).put("file", "")

    // مساعد: رقم يُقرأ آمناً حتى عند null/NaN، يعيد null بدل 0 المصطنع
    private fun jsonDouble(o: JSONObject, key: String): Double? {
        // An absent key or JSON null returns null instead of a number.
        if (!o.has(key) || o.isNull(key)) return null
        // optDouble gives NaN when the value cannot be read as a number, and that is mapped to
        // null too.
        return o.optDouble(key).let { if (it.isNaN()) null else it }
    }

    /**
     * Returns the first 8 characters of a random UUID, which are all hex digits.
     */
    fun newId(): String = UUID.randomUUID().toString().take(8)

    // --- معرّف الجهاز: يُنشأ مرة ويُحفظ ---
    fun deviceId(ctx: Context): String {
        // A non-blank stored id is returned as it is.
        val existing = prefs(ctx).getString("deviceId", "") ?: ""
        if (existing.isNotBlank()) return existing
        // A full UUID is created and saved only when no id exists yet.
        val created = UUID.randomUUID().toString()
        prefs(ctx).edit().putString("deviceId", created).apply()
        // The new id is returned straight away, without waiting for the asynchronous write.
        return created
    }

    // --- الدولة (الافتراضي EG) ---
    fun country(ctx: Context): String = prefs(ctx).getString("country", "EG").orEmpty().ifBlank { "EG" }
    /**
     * The code is trimmed and upper-cased before storing, so " eg " becomes "EG". country falls
     * back to "EG" when the stored value is blank.
     */
    fun setCountry(ctx: Context, code: String) {
        prefs(ctx).edit().putString("country", code.trim().uppercase()).apply()
    }

    // --- أعلى سرعة في الرحلة (كم/س) ---
    fun tripMax(ctx: Context): Int = prefs(ctx).getInt("tripMax", 0)
    /**
     * Negative speeds are stored as 0.
     */
    fun setTripMax(ctx: Context, kmh: Int) {
        prefs(ctx).edit().putInt("tripMax", kmh.coerceAtLeast(0)).apply()
    }

    // --- مسافة الفجوات في الرحلة (متر) ---
    fun tripGapMeters(ctx: Context): Double =
        Double.fromBits(prefs(ctx).getLong("tripGap", 0L))

    /**
     * Stored as raw bits, without clamping.
     */
    fun setTripGapMeters(ctx: Context, meters: Double) {
        prefs(ctx).edit().putLong("tripGap", meters.toRawBits()).apply()
    }

    /**
     * Adds to the stored gap total and ignores zero or negative input.
     */
    fun addTripGap(ctx: Context, meters: Double) {
        if (meters <= 0) return
        setTripGapMeters(ctx, tripGapMeters(ctx) + meters)
    }

    // --- الرحلات المكتملة ---
    fun trips(ctx: Context): List<TripRecord> {
        // id, start and end are required, and getLong throws if any is missing. meters and gap
        // become NaN when absent, and each coordinate becomes null through jsonDouble.
        val arr = JSONArray(prefs(ctx).getString("trips", "[]") ?: "")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            TripRecord(
                id = o.getString("id"),
                startMs = o.getLong("start"),
                endMs = o.getLong("end"),
                meters = o.optDouble("meters"),
                gapMeters = o.optDouble("gap"),
                startLat = jsonDouble(o, "slat"),
                startLon = jsonDouble(o, "slon"),
                endLat = jsonDouble(o, "elat"),
                endLon = jsonDouble(o, "elon"),
                interrupted = o.optBoolean("cut"),
                maxKmh = o.optInt("max"),
            )
        }
    }

    /**
     * Reads the whole list, puts the new trip first, then rewrites everything.
     */
    fun addTrip(ctx: Context, trip: TripRecord) {
        val all = trips(ctx).toMutableList()
        // Putting the trip at index 0 keeps the newest first. When the list already holds 300
        // trips, take drops the oldest.
        all.add(0, trip)
        val arr = JSONArray()
        // الأحدث أولاً، ونكتفي بـ300 رحلة على الجهاز
        all.take(300).forEach { t ->
            arr.put(
                JSONObject().put("id", t.id)
                    .put("start", t.startMs).put("end", t.endMs)
                    .put("meters", t.meters)
                    .put("gap", t.gapMeters)
                    // يُكتب null إن كان الإحداثي مجهولاً — لا إحداثي وهمي
                    .put("slat", t.startLat ?: JSONObject.NULL)
                    .put("slon", t.startLon ?: JSONObject.NULL)
                    .put("elat", t.endLat ?: JSONObject.NULL)
                    .put("elon", t.endLon ?: JSONObject.NULL)
                    .put("cut", t.interrupted).put("max", t.maxKmh)
            )
        }
        // The trimmed array replaces the previous list in a single write.
        prefs(ctx).edit().putString("trips", arr.toString()).apply()
    }
}
