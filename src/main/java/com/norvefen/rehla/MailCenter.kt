package com.norvefen.rehla

import android.content.Context
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.text.DateFormat
import java.util.Base64
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * صندوق البريد الخارج: يُخزّن الرسائل على الجهاز ويُرسلها بحساب
 * SMTP المحفوظ (SMTPS). ما فشل إرساله يبقى في الصندوق للمحاولة لاحقاً.
 */
object MailCenter {
    /**
     * One worker thread runs every flush in turn, so two flushes never overlap.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor()

    private fun file(ctx: Context) = File(ctx.filesDir, "outbox.json")

    /** يُعيد المحاولة لإرسال ما في الصندوق (استدعاء آمن متكرر). */
    fun kick(ctx: Context) {
        // The application context is kept so the queued task does not hold the caller's activity.
        val app = ctx.applicationContext
        exec.execute { flush(app) }
    }

    /** يُضيف رسالة إلى الصندوق ويُحاول إرسالها فوراً. */
    fun enqueue(ctx: Context, to: String, subject: String, body: String) {
        if (to.isBlank()) return
        val item = JSONObject()
            .put("id", Store.newId())
            .put("to", to.trim())
            .put("subject", subject)
            .put("body", body)
        // The same lock as flush's rewrite, so a mail queued while sending is not written over.
        synchronized(this) { write(ctx, read(ctx).put(item)) }
        kick(ctx)
    }

    /**
     * يُحاول إرسال رسالة تجريبية فعلية بالبريد المُدخل لحظياً (بحساب
     * SMTP المحفوظ). تحقق حقيقي من نجاح الإرسال — ليس مجرد حفظ.
     */
    fun probe(ctx: Context, to: String): Boolean {
        val user = Store.smtpUser(ctx)
        val pass = Store.smtpPass(ctx)
        if (to.isBlank() || user.isBlank() || pass.isBlank()) return false
        // This runs send on the calling thread, not the worker.
        return try {
            send(
                Store.smtpHost(ctx), Store.smtpPort(ctx), user, pass,
                from = user, to = to.trim(),
                subject = "رحلة سيارتك — رسالة تجربة",
                body = "هذه رسالة تجربة من رحلة سيارتك. الإرسال يعمل."
            )
        } catch (e: Exception) {
            false
        }
    }

    /** نص رسالة موقع في خريطة Google. */
    fun mapsBody(title: String, lat: Double, lon: Double, whenMs: Long): String {
        val link = "https://maps.google.com/?q=$lat,$lon"
        val ts = DateFormat.getDateTimeInstance().format(Date(whenMs))
        return "$title\n$ts\n$lat, $lon\n$link"
    }

    // ===== رسائل آلية =====

    /** يُرسل ملاحظة ببريد المالك عند محاولة كود خاطئة (مرة كل 10 دقائق على الأكثر). */
    fun attempt(ctx: Context, lat: Double?, lon: Double?) {
        val nowMs = System.currentTimeMillis()
        // At most one mail per 600,000 ms. The time is saved before enqueueing, so a send that
        // fails still uses up the window.
        if (nowMs - Store.lastAttemptMail(ctx) < 10 * 60 * 1000L) return
        val to = Store.email(ctx)
        if (to.isBlank()) return
        Store.setLastAttemptMail(ctx, nowMs)
        val body = if (lat != null && lon != null)
            mapsBody("محاولة كود خاطئة. الكود لم يتغير.", lat, lon, nowMs)
        else
            "محاولة كود خاطئة. الكود لم يتغير.\n" + DateFormat.getDateTimeInstance().format(Date(nowMs))
        enqueue(ctx, to, "رحلة سيارتك — محاولة كود", body)
    }

    /** يُرسل بريد استرجاع عند نسيان الكود (مع قيد فترة زمنية). يُعيد true عند الإرسال. */
    fun recovery(ctx: Context): Boolean {
        val nowMs = System.currentTimeMillis()
        // The window is one hour (3,600,000 ms). This returns false both when throttled and when
        // no owner email is stored.
        if (nowMs - Store.lastRecovery(ctx) < 60 * 60 * 1000L) return false
        val to = Store.email(ctx)
        if (to.isBlank()) return false
        Store.setLastRecovery(ctx, nowMs)
        val body = "كود المالك: ${Store.pin(ctx)}\nلا تُظهر هذه الرسالة على شاشة السيارة."
        enqueue(ctx, to, "رحلة سيارتك — كود المالك", body)
        return true
    }

    // ===== داخلي =====

    private fun read(ctx: Context): JSONArray {
        val f = file(ctx)
        if (!f.exists()) return JSONArray()
        return try {
            // Unparseable content reads as empty, so the next write replaces the file and drops
            // whatever it held.
            JSONArray(f.readText())
        } catch (e: Exception) {
            JSONArray()
        }
    }

    private fun write(ctx: Context, arr: JSONArray) = file(ctx).writeText(arr.toString())

    private fun flush(ctx: Context) {
        val user = Store.smtpUser(ctx)
        val pass = Store.smtpPass(ctx)
        // Without credentials the outbox is left untouched until a later kick.
        if (user.isBlank() || pass.isBlank()) return // لا حساب إرسال بعد — ينتظر
        val arr = read(ctx)
        if (arr.length() == 0) return
        val sent = HashSet<String>()
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            val ok = try {
                send(
                    Store.smtpHost(ctx), Store.smtpPort(ctx), user, pass,
                    from = user, to = item.getString("to"),
                    subject = item.getString("subject"), body = item.getString("body")
                )
            } catch (e: Exception) {
                false
            }
            // Failed items keep their order, and sent ones drop out when the file is rewritten.
            if (ok) sent += item.getString("id") // وما فشل يُحتفظ للمحاولة لاحقاً
        }
        synchronized(this) {
            val now = read(ctx)
            write(ctx, JSONArray((0 until now.length()).map { now.getJSONObject(it) }.filter { it.optString("id") !in sent }))
        }
    }

    /** يُرسل رسالة عبر SMTPS بمصادقة AUTH LOGIN. */
    private fun send(
        host: String, port: Int, user: String, pass: String,
        from: String, to: String, subject: String, body: String
    ): Boolean {
        // عنوان يحوي فاصل سطر يُرفض لمنع حقن أوامر SMTP أو ترويسات
        if (listOf(from, to).any { it.contains('\r') || it.contains('\n') }) return false
        val socket = SSLSocketFactory.getDefault().createSocket() as SSLSocket
        // Closed by use even when the connect fails.
        socket.use {
            // The server's certificate must name the host, not only chain to a trusted root.
            it.sslParameters = it.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            // The 12 s connect and read timeouts bound how long one message can hold the single
            // worker.
            it.connect(InetSocketAddress(host, port), 12000)
            it.soTimeout = 12000
            val input = BufferedReader(InputStreamReader(it.inputStream, Charsets.UTF_8), 8192)
            val output = BufferedWriter(OutputStreamWriter(it.outputStream, Charsets.UTF_8), 8192)

            fun readResp(): String {
                // A closed stream gives an empty string, which fails every prefix check below.
                return input.readLine() ?: ""
            }
            fun cmd(line: String) { output.write(line + "\r\n"); output.flush() }

            if (!readResp().startsWith("2")) return false
            cmd("EHLO rehla")
            // قراءة سطور EHLO المتعددة
            var line: String
            // Multi-line replies have '-' at index 3, as in "250-SIZE". The last line has a space
            // there.
            do { line = readResp() } while (line.length >= 4 && line[3] == '-')

            cmd("AUTH LOGIN")
            // The intermediate AUTH replies are read but not checked. Only the final 235 decides
            // success.
            readResp()
            cmd(Base64.getEncoder().encodeToString(user.toByteArray(Charsets.UTF_8)))
            readResp()
            cmd(Base64.getEncoder().encodeToString(pass.toByteArray(Charsets.UTF_8)))
            val authResult = readResp()
            if (!authResult.startsWith("235")) return false

            cmd("MAIL FROM:<$from>")
            if (!readResp().startsWith("2")) return false
            cmd("RCPT TO:<$to>")
            if (!readResp().startsWith("2")) return false
            cmd("DATA")
            if (!readResp().startsWith("3")) return false

            // Bare newlines become CRLF, and a dot after a line break is doubled, so a body line
            // holding "." cannot end DATA early.
            val msg = body.replace("\n", "\r\n").replace("\r\n.", "\r\n..")
            // The subject is sent as an RFC 2047 encoded word so non-ASCII text survives the
            // header. For example, "Hi" becomes "=?UTF-8?B?SGk=?=".
            output.write("Subject: =?UTF-8?B?${Base64.getEncoder().encodeToString(subject.toByteArray(Charsets.UTF_8))}?=\r\n")
            output.write("From: <$from>\r\n")
            output.write("To: <$to>\r\n")
            output.write("MIME-Version: 1.0\r\n")
            output.write("Content-Type: text/plain; charset=UTF-8\r\n")
            output.write("\r\n")
            output.write(msg + "\r\n.\r\n")
            output.flush()
            if (!readResp().startsWith("2")) return false
            // The QUIT reply is not awaited, because the server has already accepted the message.
            cmd("QUIT")
            return true
        }
    }
}
