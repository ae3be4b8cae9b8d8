package com.norvefen.rehla.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * عدّاد سرعة صِرف — رسم فوق Canvas، بلا صور ولا نقر.
 */
class SpeedometerView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    init {
        isClickable = false
    }

    /**
     * Never consumes touches, so touch events go back to the parent.
     */
    override fun onTouchEvent(event: MotionEvent) = false

    /** السرعة المعروضة (كم/س)، لا تقل عن صفر. */
    var speed: Int = 0
        set(value) {
            field = value.coerceAtLeast(0)
            invalidate()
        }
    /** هل تجاوزت السرعة الحد المسموح الآن؟ */
    var over: Boolean = false
    /** فقدان إشارة الموقع — تُصفَّر الإبرة ويُعرض تنبيه بدل الرقم. */
    var fixLost: Boolean = false
        set(value) {
            field = value
            invalidate()
        }
    /** نص عدّاد الكيلومترات — يُرسم أسفل القرص إن لم يكن فارغًا. */
    var odometer: String = ""
    /** الحد المسموح للطريق الحالي — يُلوّن قوس الحد الأحمر. */
    var limit: Int = 120

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val f = RectF()
    private val maxSpeed = 220f
    /**
     * Canvas angles run clockwise from 3 o'clock. 0 km/h sits at 150°, and 220 at 150 + 240 =
     * 390°, which is 30°, lower right.
     */
    private val start = 150f          // زاوية الصفر (أسفل يسار)
    private val sweep = 240f          // مدى التدريج (يمين أسفل، مرورًا بالأعلى)

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        val cx = w / 2f
        val cy = h * 0.40f            // مركز القرص عند 40% من الارتفاع
        // The radius fits the dial in both directions. For example, 1000×800 gives min(300, 224) =
        // 224.
        val r = minOf(w * 0.30f, h * 0.28f)

        // Layers are drawn back to front, each with a smaller radius, so the one before shows as a
        // ring.
        drawBezel(c, cx, cy, r)
        drawFace(c, cx, cy, r * 0.86f)
        drawLimitArc(c, cx, cy, r * 0.78f)
        drawTicks(c, cx, cy, r * 0.74f)
        drawNeedle(c, cx, cy, r * 0.62f)
        drawReadout(c, cx, cy, r)
    }

    /** إطار معدني بإضاءة علوية (تدرّج شعاعي) وظلّ سفلي. */
    private fun drawBezel(c: Canvas, cx: Float, cy: Float, r: Float) {
        p.style = Paint.Style.FILL
        p.shader = RadialGradient(cx - r * 0.25f, cy - r * 0.35f, r * 1.4f,
            intArrayOf(Color.parseColor("#D5DDE8"), Color.parseColor("#6D7888"), Color.parseColor("#1A212C")),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, p)
        p.shader = null
        // حزّة لمعان أعلى الإطار
        p.style = Paint.Style.STROKE; p.strokeWidth = r * 0.035f; p.color = Color.parseColor("#88FFFFFF")
        f.set(cx - r * 0.92f, cy - r * 0.92f, cx + r * 0.92f, cy + r * 0.92f)
        c.drawArc(f, 200f, 120f, false, p)
        p.style = Paint.Style.FILL
    }

    /** وجه العدّاد — داكن بتدرّج عمقي. */
    private fun drawFace(c: Canvas, cx: Float, cy: Float, r: Float) {
        p.shader = RadialGradient(cx, cy - r * 0.15f, r,
            intArrayOf(Color.parseColor("#3E5168"), Color.parseColor("#18222E"), Color.parseColor("#0C1218")),
            floatArrayOf(0f, 0.62f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, p)
        // وهج خفيف أعلى الوجه (زجاج)
        p.shader = LinearGradient(cx - r, cy - r, cx + r * 0.2f, cy,
            Color.parseColor("#55FFFFFF"), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy - r * 0.28f, r * 0.55f, p)
        p.shader = null
    }

    /** قوس الحد المسموح: أحمر من الحد إلى نهاية التدريج. */
    private fun drawLimitArc(c: Canvas, cx: Float, cy: Float, r: Float) {
        // Int divided by Float gives a fraction. Limit 120 gives 0.545, so the arc starts near
        // 281° and sweeps about 109°. A limit of 220 or more draws nothing.
        val lf = (limit / maxSpeed).coerceIn(0f, 1f)
        if (lf >= 1f) return
        p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND
        p.strokeWidth = r * 0.06f; p.color = Color.parseColor("#E11D48")
        f.set(cx - r, cy - r, cx + r, cy + r)
        c.drawArc(f, start + sweep * lf, sweep * (1f - lf), false, p)
        p.style = Paint.Style.FILL
    }

    /** تدريج مرقّم: شرطة كل 20 كم/س، رقم كل 40. */
    private fun drawTicks(c: Canvas, cx: Float, cy: Float, r: Float) {
        p.textAlign = Paint.Align.CENTER; p.typeface = Typeface.DEFAULT_BOLD
        var v = 0
        // Ticks every 20 up to 220 give 12 marks. 220 is not a multiple of 40, so it gets no
        // number.
        while (v <= maxSpeed) {
            val major = v % 40 == 0
            val ang = Math.toRadians((start + sweep * (v / maxSpeed)).toDouble())
            val r1 = r * (if (major) 0.78f else 0.86f)
            val r2 = r * 0.98f
            p.style = Paint.Style.STROKE; p.strokeWidth = if (major) 3.2f else 1.6f
            // Marks at or above the limit turn pink to match the red arc.
            p.color = if (v >= limit) Color.parseColor("#FB7185") else Color.parseColor("#E8EEF6")
            c.drawLine(cx + cos(ang).toFloat() * r1, cy + sin(ang).toFloat() * r1,
                cx + cos(ang).toFloat() * r2, cy + sin(ang).toFloat() * r2, p)
            if (major) {
                p.style = Paint.Style.FILL; p.textSize = r * 0.13f; p.color = Color.parseColor("#F8FAFC")
                val rt = r * 0.62f
                c.drawText(v.toString(), cx + cos(ang).toFloat() * rt,
                    cy + sin(ang).toFloat() * rt + p.textSize * 0.35f, p)
            }
            v += 20
        }
    }

    /** إبرة تشير إلى [speed]؛ تصفَر عند فقدان الإشارة. */
    private fun drawNeedle(c: Canvas, cx: Float, cy: Float, len: Float) {
        val value = if (fixLost) 0 else speed
        // Speeds above 220 pin the needle at the end of the scale.
        val frac = (value / maxSpeed).coerceIn(0f, 1f)
        val ang = Math.toRadians((start + sweep * frac).toDouble())
        p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND
        p.strokeWidth = len * 0.045f; p.color = Color.parseColor(if (over) "#FB7185" else "#F8FAFC")
        c.drawLine(cx, cy, cx + cos(ang).toFloat() * len, cy + sin(ang).toFloat() * len, p)
        // غطاء مركزي معدني
        p.style = Paint.Style.FILL
        // The gradient centre is offset up-left to give the cap a highlight.
        p.shader = RadialGradient(cx - 4f, cy - 4f, len * 0.12f, Color.WHITE, Color.parseColor("#94A3B8"), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, len * 0.08f, p)
        p.shader = null
    }

    /** الرقم الكبير + الوحدة — يتلوّن عند التجاوز. */
    private fun drawReadout(c: Canvas, cx: Float, cy: Float, r: Float) {
        p.style = Paint.Style.FILL; p.textAlign = Paint.Align.CENTER; p.typeface = Typeface.DEFAULT_BOLD
        // Overridden in the fixLost branch, which sets its own colour.
        p.color = if (over) Color.parseColor("#FECACA") else Color.WHITE
        if (fixLost) {
            // بدل رقم سرعة قديم: تنبيه صريح بأن الإشارة مقطوعة.
            p.color = Color.parseColor("#FDE68A")
            p.textSize = r * 0.13f
            c.drawText("الموقع منقطع", cx, cy + r * 0.22f, p)
        } else {
            p.textSize = r * 0.34f
            c.drawText(speed.toString(), cx, cy + r * 0.28f, p)
            // Switches to the regular typeface. The next draw resets bold at the top of this
            // method.
            p.textSize = r * 0.09f; p.color = Color.parseColor("#CBD5E1"); p.typeface = Typeface.DEFAULT
            c.drawText("كم/س", cx, cy + r * 0.40f, p)
        }
        // عدّاد الكيلومترات — سطر تحت الأرقام
        p.color = Color.parseColor("#CBD5E1"); p.typeface = Typeface.DEFAULT
        // Blank or whitespace-only text draws no line.
        if (odometer.isNotBlank()) {
            p.color = Color.parseColor("#F8FAFC"); p.typeface = Typeface.DEFAULT_BOLD
            p.textSize = r * 0.11f
            c.drawText(odometer, cx, cy + r * 0.78f, p)
        }
    }
}
