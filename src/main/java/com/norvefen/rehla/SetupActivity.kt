/*
 * Builds the owner's setup form and writes its answers to Store. A new PIN with a confirmation box
 * is asked for only while Store reports the default PIN; the receiving address, Gmail sender and
 * app password are always asked for. Saving checks and stores the PIN first, then stores the mail
 * fields, and closes the screen only if they pass. The test button stores the mail fields and
 * sends one test mail off the main thread, reporting the result by toast. Back and the later
 * button set SetupGate.postponed and close without saving.
 */
package com.norvefen.rehla

import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

class SetupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the second element of what openForm returns is used, and every view below is added
        // to it.
        val (_, body) = FormUi.openForm(this)
        // Going back postpones setup instead of completing it.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // SetupGate is a Kotlin object, so this flag lasts only while the process lives.
            override fun handleOnBackPressed() { SetupGate.postponed = true; finish() }
        })

        body.addView(FormUi.title(this, "تجهيز المالك"))
        body.addView(FormUi.note(this, "ثلاث خانات ثم الشاشة الرئيسية. باقي الضبط يبقى في الإعدادات."))

        // While the PIN is still the default one, the owner must choose a new one.
        val firstPin = if (Store.pinIsDefault(this)) {
            // Starts empty so that no stored PIN is ever shown.
            FormUi.field(this, "", "كود جديد")
        } else null
        // Both boxes are null together once the PIN has been changed, which makes save skip the
        // PIN step.
        val confirmPin = if (firstPin != null) FormUi.field(this, "", "تأكيد الكود") else null
        if (firstPin != null && confirmPin != null) {
            body.addView(FormUi.note(this, "اختر كوداً جديداً. كرره في الخانة التالية."))
            body.addView(firstPin); body.addView(confirmPin)
        }

        body.addView(FormUi.body(this, "بريد الاستلام: من تصله الرسائل."))
        val emailBox = FormUi.field(this, Store.email(this), "بريد الاستلام")
        body.addView(emailBox)

        body.addView(FormUi.body(this, "بريد جيميل الذي يُرسل منه، ثم كلمة مرور التطبيق."))
        val smtpUserBox = FormUi.field(this, Store.smtpUser(this), "بريد جيميل")
        // Left empty on purpose, because storeMail falls back to the stored app password while
        // this box stays blank.
        val smtpPassBox = FormUi.field(this, "", "كلمة مرور التطبيق")
        body.addView(smtpUserBox); body.addView(smtpPassBox)
        body.addView(FormUi.note(this, "خادم الإرسال smtp.gmail.com والمنفذ 465 ثابتان."))

        val save = FormUi.action(this, "حفظ والدخول")
        save.setOnClickListener { save(firstPin, confirmPin, emailBox, smtpUserBox, smtpPassBox) }

        val probe = FormUi.action(this, "أرسل رسالة تجربة", 0xFF0F766E.toInt())
        probe.setOnClickListener { probe(emailBox, smtpUserBox, smtpPassBox) }

        val later = FormUi.action(this, "لاحقاً", 0xFF334155.toInt())
        later.setOnClickListener { SetupGate.postponed = true; finish() }

        body.addView(save); body.addView(probe); body.addView(later)
    }

    /** Checks the fields and saves PIN plus mail. */
    private fun save(
        firstPin: EditText?,
        confirmPin: EditText?,
        emailBox: EditText,
        smtpUserBox: EditText,
        smtpPassBox: EditText,
    ) {
        if (firstPin != null && confirmPin != null) {
            val pin = Digits.western(firstPin.text.toString())
            // The length is counted after Digits.western, so "123" is refused and the form stays
            // open.
            if (pin.length < 4) { toast("اكتب كوداً من 4 أرقام على الأقل"); return }
            if (pin != Digits.western(confirmPin.text.toString())) { toast("التأكيد غير مطابق"); return }
            // The new PIN must differ from the default one. The stored PIN is not it after a try
            // whose mail fields were refused, and that try's PIN may be given again.
            if (pin == Store.DEFAULT_PIN) { toast("اختر كوداً مختلفاً"); return }
            Store.setPin(this, pin)
        }
        // A refusal here returns after any new PIN has already been stored.
        if (!storeMail(emailBox, smtpUserBox, smtpPassBox, required = true)) return
        toast("حُفظ")
        finish()
    }

    /** Saves the mail settings and sends one test mail. */
    private fun probe(emailBox: EditText, smtpUserBox: EditText, smtpPassBox: EditText) {
        if (!storeMail(emailBox, smtpUserBox, smtpPassBox, required = true)) return
        toast("جارٍ إرسال رسالة التجربة")
        // Read back from Store after saving, so the test goes to the address just typed.
        val to = Store.email(this)
        // The send runs on its own thread, and the toast is posted back to the UI thread.
        Thread {
            val sent = MailCenter.probe(this, to)
            runOnUiThread {
                toast(if (sent) "نجح الإرسال. راجع صندوق الوارد" else "فشل الإرسال. راجع بريد جيميل وكلمة التطبيق")
            }
        }.start()
    }

    /** Saves e-mail values. A blank password field keeps the stored app password. */
    private fun storeMail(emailBox: EditText, smtpUserBox: EditText, smtpPassBox: EditText, required: Boolean): Boolean {
        val email = emailBox.text.toString().trim()
        val user = smtpUserBox.text.toString().trim()
        // Only the password is not trimmed. A blank box takes the stored password, so a second
        // visit passes the check without retyping it.
        val pass = smtpPassBox.text.toString().ifBlank { Store.smtpPass(this) }
        if (required && (email.isBlank() || user.isBlank() || pass.isBlank())) {
            toast("اكتب بريد الاستلام وبريد جيميل وكلمة التطبيق"); return false
        }
        Store.setEmail(this, email); Store.setSmtp(this, user, pass)
        return true
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}
