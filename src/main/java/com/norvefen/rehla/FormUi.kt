/*
 * Builds the shared dark look of the setup screens. openForm paints the window, wraps a
 * right-to-left vertical LinearLayout in a ScrollView, makes that the activity's content view and
 * returns both. The other builders only create styled views: callers add them to the returned
 * root, usually in on-screen order. Every size goes through the dp extension, and every margin
 * goes through lineParams.
 */
package com.norvefen.rehla

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * الهوية البصرية المشتركة لكل شاشات الإعداد: خلفية واجهة، بطاقات، حقول نص، أزرار تأكيد. لون موحد مع هوية التطبيق (أزرق + داكن).
 */
object FormUi {
    /**
     * 0xFF… literals exceed Int.MAX_VALUE, so Kotlin types them as Long; toInt keeps the same ARGB
     * bits as a negative Int, which is what Android color setters take.
     */
    const val PAGE = 0xFF12161C.toInt()
    const val CARD = 0xFF1E293B.toInt()
    const val FIELD = 0xFF0F172A.toInt()
    const val LINE = 0xFF334155.toInt()   // حد
    const val WHITE = Color.WHITE
    const val MUTED = 0xFFCBD5E1.toInt()  // نص ثانوي
    const val HINT = 0xFF94A3B8.toInt()
    const val ACCENT = 0xFF1D4ED8.toInt() // أزرق
    const val NOTE = 0xFFFDE68A.toInt()   // ملاحظات/تحذير

    /** واجهة موحدة: خلفية، محاذاة يمين، عرض كامل. */
    fun openForm(activity: Activity): Pair<ScrollView, LinearLayout> = with(activity) {
        // Painting the window too means any area the ScrollView does not cover shows the same PAGE
        // color.
        window.setBackgroundDrawable(ColorDrawable(PAGE))
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(PAGE)
            setPadding(dp(20), dp(20), dp(20), dp(40))
            // With RTL, child views line up from the right edge.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        val sv = ScrollView(this).apply {
            setBackgroundColor(PAGE)
            // This stretches root to at least the screen height when the form is short, so the
            // PAGE background fills it.
            isFillViewport = true
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT: the form is full width and grows downward
            // for scrolling.
            addView(root, ViewGroup.LayoutParams(-1, -2))
        }
        setContentView(sv, ViewGroup.LayoutParams(-1, -1))
        return sv to root
    }

    /**
     * Scales by screen density and truncates. At density 2.75, dp(20) gives 55.0, so 55; at
     * density 1.5, dp(3) gives 4.5, so 4.
     */
    fun Activity.dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics,
    ).toInt()

    fun title(activity: Activity, text: String): TextView = with(activity) { TextView(this).apply {
        this.text = text; setTextColor(WHITE); textSize = 22f
        typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, dp(8))
        layoutParams = lineParams(bottom = 8)
    } }

    fun heading(activity: Activity, text: String): TextView = with(activity) { TextView(this).apply {
        this.text = text; setTextColor(WHITE); textSize = 18f
        typeface = Typeface.DEFAULT_BOLD; layoutParams = lineParams(20, 6)
    } }

    fun body(activity: Activity, text: String, color: Int = MUTED): TextView = with(activity) { TextView(this).apply {
        this.text = text; setTextColor(color); textSize = 15f
        // Lines get 4dp of extra spacing, and the spacing is also multiplied by 1.1.
        setLineSpacing(dp(4).toFloat(), 1.1f); layoutParams = lineParams(0, 6)
    } }

    fun note(activity: Activity, text: String): TextView = body(activity, text, NOTE)

    fun field(activity: Activity, value: String, hint: String): EditText = with(activity) {
        val bg = GradientDrawable().apply {
            setColor(FIELD); setStroke(dp(1), LINE); cornerRadius = dp(8).toFloat()
        }
        return EditText(this).apply {
            setText(value); this.hint = hint
            setTextColor(WHITE); setHintTextColor(HINT); textSize = 16f
            background = bg; setPadding(dp(12), dp(12), dp(12), dp(12))
            // The field wraps onto several lines but is never shorter than 48dp.
            minHeight = dp(48); isSingleLine = false
            layoutParams = lineParams(0, 10)
        }
    }

    fun action(activity: Activity, text: String, fill: Int = ACCENT): Button = with(activity) {
        val bg = GradientDrawable().apply { setColor(fill); cornerRadius = dp(8).toFloat() }
        return Button(this).apply {
            this.text = text; setTextColor(WHITE); textSize = 16f
            background = bg; setPadding(dp(14), dp(12), dp(14), dp(12))
            minHeight = dp(48); layoutParams = lineParams(4, 8)
        }
    }

    /**
     * Margins are given in dp and converted here. Each row is full width and as tall as its
     * content.
     */
    private fun Activity.lineParams(top: Int = 0, bottom: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top); bottomMargin = dp(bottom) }
}
