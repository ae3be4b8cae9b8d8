package com.norvefen.rehla.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * طريق ثلاثي الأبعاد بمنظور — أرضية طريق تتمدد من الأفق لأسفل الشاشة،
 * خطان ناصِعان يضيقان نحو الأفق، أسفلت بتدرّج عمقي (داكن للأبعد،
 * أفتح للأقرب) مع انعكاس ضوئي خفيف، وشرطات منتصف تمر تحتك بسرعة يعكسها
 * [speedKmh]. فوقه سماء وفينييت يعتم الأطراف.
 *
 * الرسم فوق تدرّجات تُعَدّ مرة عند تغيّر الأبعاد.
 */
class RoadView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    /** سرعة المركبة الحالية (كم/س) وسرعة حركة التمثيل. */
    var speedKmh = 0f
    private var shift = 0f      // إزاحة شرطات المنتصف (تُطوى بطول الفاصل بعد 8000)

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    // تدرّجات تُبنى لمرة واحدة عند تغيّر الأبعاد.
    private var sky: LinearGradient? = null
    private var asphalt: LinearGradient? = null
    private var gloss: LinearGradient? = null
    private var vignette: RadialGradient? = null
    private var sized = 0

    fun tick() {
        val speed = speedKmh.coerceAtLeast(0f)
        // At 100 km/h each tick moves the dashes 45 px. A negative speed is treated as 0.
        shift += speed * 0.45f
        // Wrapped by whole gaps, so the dashes keep their place on screen.
        if (shift > 8000f) shift %= gap(height.toFloat())
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        prepare(w, h)
        val horizon = h * 0.40f      // خط الأفق

        // ── السماء بتدرّج عمودي ──
        p.shader = sky
        c.drawRect(0f, 0f, w, h, p)
        p.shader = null

        // ── شبه منحرف الطريق: ضيق عند الأفق، عريض حافة الشاشة ──────────
        path.reset()
        path.moveTo(roadX(horizon, -1f, w, h), horizon)
        path.lineTo(roadX(horizon, 1f, w, h), horizon)
        path.lineTo(roadX(h, 1f, w, h), h)
        path.lineTo(roadX(h, -1f, w, h), h)
        path.close()
        p.shader = asphalt
        c.drawPath(path, p)
        p.shader = null

        // ── داخل الأسفلت: انعكاس لامع أمامي + خطّا الحافة ────────────────
        c.save()
        // Gloss, edges and dashes are clipped to the road shape. The restore below lifts the clip
        // before the vignette is drawn.
        c.clipPath(path)
        p.shader = gloss
        c.drawRect(0f, horizon, w, h, p)
        p.shader = null
        drawEdges(c, horizon, w, h)
        drawDashes(c, horizon, w, h)
        c.restore()

        // ── فينييت يعتم أطراف المشهد ──
        p.shader = vignette
        c.drawRect(0f, 0f, w, h, p)
        p.shader = null
    }

    /** يبني/يجدّد تدرّجات الرسم عند أول رسم أو تغيّر الأبعاد. */
    private fun prepare(w: Float, h: Float) {
        // Packs width into the high bits and height into the low 16. A resize then usually changes
        // the key and rebuilds the gradients.
        val key = (w.toInt() shl 16) xor h.toInt()
        if (key == sized) return
        sized = key
        val horizon = h * 0.40f

        sky = LinearGradient(0f, 0f, 0f, horizon,
            Color.parseColor("#163044"), Color.parseColor("#8EACC0"), Shader.TileMode.CLAMP)

        // الأسفلت الأقرب أفتح قليلًا فيعطي عمقًا
        asphalt = LinearGradient(0f, horizon, 0f, h,
            intArrayOf(Color.parseColor("#2A3138"), Color.parseColor("#3A424A"), Color.parseColor("#4A545E")),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)

        // شريط ضوئي خافت على الامتداد الأمامي
        gloss = LinearGradient(w * 0.35f, horizon, w * 0.62f, h,
            intArrayOf(Color.TRANSPARENT, Color.parseColor("#38FFFFFF"), Color.parseColor("#10FFFFFF"), Color.TRANSPARENT),
            floatArrayOf(0f, 0.42f, 0.62f, 1f), Shader.TileMode.CLAMP)

        vignette = RadialGradient(w / 2f, h * 0.62f, minOf(w, h) * 0.72f,
            intArrayOf(Color.TRANSPARENT, Color.parseColor("#00101820"), Color.parseColor("#CC070B10")),
            floatArrayOf(0.45f, 0.72f, 1f), Shader.TileMode.CLAMP)
    }

    /** إحداثي x لحافة الطريق عند y؛ عمق 0 = عند الأفق (اتجاه =-1 يسار). */
    private fun roadX(y: Float, dir: Float, w: Float, h: Float): Float {
        val horizon = h * 0.40f
        // v runs from 0 at the horizon to 1 at the bottom. Half width goes from 0.035·w to
        // 0.495·w, squared for perspective: 35 to 495 px for w = 1000.
        val v = ((y - horizon) / (h - horizon)).coerceIn(0f, 1f)
        val half = (v * v * 0.46f + 0.035f) * w   // نصف العرض (منظور)
        return w / 2f + dir * half
    }

    private fun drawEdges(c: Canvas, horizon: Float, w: Float, h: Float) {
        p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND
        p.color = Color.parseColor("#F4F1E8"); p.strokeWidth = 3f
        c.drawLine(roadX(horizon, -1f, w, h), horizon, roadX(h, -1f, w, h), h, p)
        c.drawLine(roadX(horizon, 1f, w, h), horizon, roadX(h, 1f, w, h), h, p)
        // Back to FILL because the vignette rect is drawn later with the same paint.
        p.style = Paint.Style.FILL
    }

    /** The distance between two dashes, at least 42 px. */
    private fun gap(h: Float) = (h * 0.09f).coerceAtLeast(42f)

    /** شرطات منتصف تمر بك: الأبعد دقيقة قصيرة، القريبة سميكة طويلة (إحساس سرعة). */
    private fun drawDashes(c: Canvas, horizon: Float, w: Float, h: Float) {
        val gap = gap(h)
        // shift % gap moves every dash down by the same phase, so they scroll toward the viewer.
        // The gap is at least 42 px.
        var y = horizon + (shift % gap)
        p.style = Paint.Style.FILL
        while (y < h) {
            val v = ((y - horizon) / (h - horizon)).coerceIn(0f, 1f)
            // Dashes grow from 6 px long at the horizon to 40 px at the bottom, and their opacity
            // from 40 to 240.
            val dotH = 6f + v * 34f
            val y2 = (y + dotH).coerceAtMost(h)
            val half = 1.2f + v * 7f
            val cx = w / 2f
            p.color = Color.WHITE
            p.alpha = (40 + 200 * v).toInt().coerceIn(0, 255)
            path.reset()
            // The top edge is 0.35 of the bottom half width, so each dash tapers toward the
            // horizon.
            path.moveTo(cx - half * 0.35f, y + 1)
            path.lineTo(cx + half * 0.35f, y + 1)
            path.lineTo(cx + half, y2)
            path.lineTo(cx - half, y2)
            path.close()
            c.drawPath(path, p)
            y += gap
        }
        // Restores full opacity, since the paint's alpha also scales the vignette shader drawn
        // next.
        p.alpha = 255
    }
}
