/*
 * Draws an oil-life gauge with the kilometres remaining as a large number at the top, a rounded
 * vertical track filled from the bottom in proportion to the life percentage, and the title
 * underneath. bind stores the title and OilLife and calls invalidate so onDraw repaints with them.
 * Every size is derived from the view's width and height, and one shared Paint is reconfigured for
 * each step.
 */
package com.norvefen.rehla.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import com.norvefen.rehla.OilLife

/**
 * عمود نقي بأسلوب لوحة شبه رقمية:
 *   - الرقم الكبير أعلى: km المتبقي.
 *   - عمود رأسي نقي (نهاياته دائرية) يمتلئ بنسبة العمر؛
 *     لونه (أخضر ← كهرماني ← أحمر) حسب الحالة.
 *   - الاسم أسفل.
 */
class OilLifeBar @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private var title = ""
    /**
     * Placeholder state, drawn until bind is first called.
     */
    private var life = OilLife(0, 0, 0, false, false)
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    fun bind(title: String, life: OilLife) { this.title = title; this.life = life; invalidate() }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        p.textAlign = Paint.Align.CENTER; p.typeface = Typeface.DEFAULT_BOLD
        p.style = Paint.Style.FILL

        // لون القياس: أخضر ← كهرماني عند التحذير ← أحمر عند الاستحقاق.
        val accent = when {
            // overdue is tested before warn, so red wins when both flags are set.
            life.overdue -> Color.parseColor("#EF4444")
            life.warn    -> Color.parseColor("#F59E0B")
            else         -> Color.parseColor("#22C55E")
        }

        // km المتبقي — الرقم الأبرز.
        p.color = accent; p.textSize = w * 0.28f
        val num = if (life.overdue && life.kmRemaining == 0) "0" else life.kmRemaining.toString()
        c.drawText(num, w / 2f, p.textSize, p)

        // العمود الرأسي.
        val top = p.textSize + 8f
        // p.textSize here is still the number's size, w*0.28. With w=100 and h=300 that gives top
        // 36, bottom 262, bar width 42 and bx 29.
        val bottom = h - p.textSize - 10f
        val bw = w * 0.42f
        val bx = (w - bw) / 2f
        trackRect.set(bx, top, bx + bw, bottom)

        // خلفية المسار (عمود نقي).
        p.color = Color.parseColor("#402A2A2A"); p.style = Paint.Style.FILL
        c.drawRoundRect(trackRect, bw / 2f, bw / 2f, p)
        // إطار رفيع.
        p.style = Paint.Style.STROKE; p.strokeWidth = 2f
        p.color = Color.parseColor("#66FFFFFF")
        c.drawRoundRect(trackRect, bw / 2f, bw / 2f, p)

        // التعبئة من الأسفل بنسبة العمر، مع تدرّج ضوئي.
        val fh = (trackRect.height() * life.percent / 100f).coerceAtLeast(if (life.percent > 0) 4f else 0f)
        // The fill is inset 2 px at the sides and bottom. At 0 percent its height is -2, and any
        // positive percent gets at least 4 px, so it stays visible.
        fillRect.set(trackRect.left + 2, trackRect.bottom - fh, trackRect.right - 2, trackRect.bottom - 2)
        if (fillRect.height() > 0f) {
            p.style = Paint.Style.FILL
            // Both points share a y value, so the gradient runs left to right, from the lightened
            // accent to the accent.
            p.shader = LinearGradient(fillRect.left, fillRect.top, fillRect.right, fillRect.top,
                lighten(accent), accent, Shader.TileMode.CLAMP)
            c.drawRoundRect(fillRect, bw / 2f, bw / 2f, p)
            // Cleared so the title text below is not drawn with the gradient.
            p.shader = null
        }

        // الاسم أسفل.
        p.style = Paint.Style.FILL; p.color = Color.parseColor("#E2E8F0"); p.textSize = w * 0.26f
        c.drawText(title, w / 2f, h - 4f, p)
    }

    /**
     * Reused on every frame instead of being allocated in onDraw.
     */
    private val trackRect = RectF()
    private val fillRect = RectF()

    private fun lighten(color: Int): Int {
        // Adds 80 to each channel and clamps at 255, so green (34,197,94) becomes (114,255,174).
        val f = 80
        val r = (Color.red(color) + f).coerceAtMost(255)
        val g = (Color.green(color) + f).coerceAtMost(255)
        val b = (Color.blue(color) + f).coerceAtMost(255)
        return Color.rgb(r, g, b)
    }
}
