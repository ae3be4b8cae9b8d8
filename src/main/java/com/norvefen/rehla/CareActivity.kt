/*
 * Shows a maintenance form only to an open owner session. For each stored part it lists the
 * kilometres since its last change, a due flag, fields for its kilometre and day intervals, and
 * save and replaced buttons; fields to add a part follow. Every button reloads the parts from
 * Store, changes the entry by id, saves the list and calls show() again to rebuild the form.
 */
package com.norvefen.rehla

import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

// Maintenance parts: service intervals, replacement marks and new parts.
class CareActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only available in an open owner session.
        if (!OwnerSession.open()) { finish(); return }
        show()
    }

    private fun show() {
        val pair = FormUi.openForm(this)
        val scroll = pair.first
        val root = pair.second
        val focusId = intent.getStringExtra("part")
        var focusView: TextView? = null
        root.addView(FormUi.body(this, "عداد السيارة: ${"%.1f".format(Store.totalKm(this))} كم. " +
                "عداد الزيت منفصل ويُحسب من آخر تغيير."))

        for (part in Store.parts(this)) {
            val due = Store.partDue(this, part)
            // Clamped so an odometer below the part's last mark shows 0: a total of 12000 with
            // lastKm 12500 gives 0, not -500.
            val sinceChange = (Store.totalKm(this) - part.lastKm).coerceAtLeast(0.0)
            val status = FormUi.heading(this, "${part.name} — منذ التغيير " +
                    "${"%.0f".format(sinceChange)} كم" +
                    (if (due) " — يحتاج استبدال" else ""))
            // The part named by the "part" extra gets a tinted heading and is kept for the scroll
            // at the end.
            if (part.id == focusId) {
                status.setBackgroundColor(0x33F59E0B)
                focusView = status
            }
            root.addView(status)
            val kmField = numberField(part.everyKm.toString(), "كل كم كيلومتر")
            val daysField = numberField(part.everyDays.toString(), "كل كم يوم")
            root.addView(kmField)
            root.addView(daysField)
            val saveBtn = FormUi.action(this, "حفظ استحقاق ${part.name}")
            saveBtn.setOnClickListener {
                // The list is read fresh and matched by id, not by loop position, so the save
                // touches only this part; if no part has the id, nothing is saved but the toast
                // still appears.
                val parts = Store.parts(this)
                val i = parts.indexOfFirst { it.id == part.id }
                if (i >= 0) {
                    parts[i] = parts[i].copy(
                        everyKm = wholeNumber(kmField.text.toString()),
                        everyDays = wholeNumber(daysField.text.toString()))
                    Store.saveParts(this, parts)
                }
                Toast.makeText(this, "حُفظ استحقاق ${part.name}", Toast.LENGTH_SHORT).show()
                // Rebuilding refreshes the status line and due flag with the saved intervals.
                show()
            }
            root.addView(saveBtn)
            val replaceBtn = FormUi.action(this, "غيّرت ${part.name}؟", 0xFFB45309.toInt())
            replaceBtn.setOnClickListener {
                val parts = Store.parts(this)
                val i = parts.indexOfFirst { it.id == part.id }
                if (i >= 0) {
                    // Marking a change resets the counter: lastKm becomes the current total, so
                    // the next show() reports 0 km since the change.
                    parts[i] = parts[i].copy(lastKm = Store.totalKm(this), lastAtMs = System.currentTimeMillis())
                    Store.saveParts(this, parts)
                }
                show()
            }
            root.addView(replaceBtn)
        }

        root.addView(FormUi.body(this, "أضف قطعة: الاسم، ثم الكيلومترات مثل 3000 أو 10000، ثم الأيام. كل قطعة أعلاه تُعدَّل من خانتها ثم حفظ استحقاقها."))
        val nameField = FormUi.field(this, "", "اسم القطعة")
        val newKm = numberField("", "كل كم كيلومتر")
        val newDays = numberField("", "كل كم يوم")
        root.addView(nameField)
        root.addView(newKm)
        root.addView(newDays)
        val addBtn = FormUi.action(this, "إضافة القطعة")
        addBtn.setOnClickListener {
            val name = nameField.text.toString().trim()
            if (name.isBlank()) return@setOnClickListener
            val parts = Store.parts(this)
            // A new part is counted from the current odometer and time, so it starts at 0 km since
            // its change; empty or unreadable intervals become 0.
            parts.add(Part(
                id = Store.newId(), name = name,
                everyKm = wholeNumber(newKm.text.toString()),
                everyDays = wholeNumber(newDays.text.toString()),
                lastKm = Store.totalKm(this),
                lastAtMs = System.currentTimeMillis()))
            Store.saveParts(this, parts)
            show()
        }
        root.addView(addBtn)
        // Scroll to the part requested through the "part" extra.
        if (focusView != null) {
            // Copied to a val so the lambda gets a non-null view.
            val target = focusView
            // post waits until the views are laid out, so target.top holds the heading's real
            // position.
            scroll.post { scroll.smoothScrollTo(0, target.top) }
        }
    }

    private fun numberField(value: String, hint: String): EditText {
        val field = FormUi.field(this, value, hint)
        field.inputType = InputType.TYPE_CLASS_NUMBER
        return field
    }

    /**
     * Converts Arabic-Indic digits, cuts any decimal part, and maps negatives and unreadable text
     * to 0: "١٢٫٥" becomes "12.5", then 12.
     */
    private fun wholeNumber(text: String): Int =
        Digits.western(text).substringBefore('.').toIntOrNull()?.coerceAtLeast(0) ?: 0
}
