/*
 * Draws a round checkbox: an outlined circle when unchecked, or a filled circle with a white tick
 * when checked. The geometry sits on a 20-unit square that is scaled to the smaller bounds side
 * and centred. The intrinsic size is 20 units converted with the module's display density.
 */
package expo.modules.umeng

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.min

class VerifyCheckboxDrawable(
    circleColor: Int,
    private val checked: Boolean,
    private val module: UmengFullModule
) : Drawable() {
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = circleColor
        // The style is fixed at construction, so each instance shows one state and a different
        // state needs a new drawable.
        style = if (checked) Paint.Style.FILL else Paint.Style.STROKE
    }
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        // Empty or negative bounds draw nothing, so the unit never becomes zero.
        if (w <= 0f || h <= 0f) return
        // Geometry is laid out on a 20x20 grid, scaled to fit the bounds
        val unit = min(w, h) / 20f
        // This centres the square on the longer axis. For example, 40x20 bounds give unit 1 and a
        // left offset of (40 - 20) / 2 = 10.
        val left = bounds.left + (w - 20f * unit) / 2f
        val top = bounds.top + (h - 20f * unit) / 2f
        // The stroke width has no visible effect when the circle is filled.
        circlePaint.strokeWidth = 1.5f * unit
        // A radius of 8.5 plus half the 1.5 stroke reaches 9.25 units, so the outline stays inside
        // the 10-unit half-width.
        canvas.drawCircle(left + 10f * unit, top + 10f * unit, 8.5f * unit, circlePaint)
        if (!checked) return
        tickPaint.strokeWidth = 2.0f * unit
        val path = Path()
        path.moveTo(left + 5.5f * unit, top + 10.0f * unit)
        path.lineTo(left + 8.5f * unit, top + 13.0f * unit)
        // In grid units, the tick runs from (5.5, 10) down to (8.5, 13) and then up to (14.5,
        // 6.5).
        path.lineTo(left + 14.5f * unit, top + 6.5f * unit)
        canvas.drawPath(path, tickPaint)
    }

    override fun setAlpha(alpha: Int) {
        circlePaint.alpha = alpha
        tickPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        circlePaint.colorFilter = colorFilter
        tickPaint.colorFilter = colorFilter
    }

    /**
     * Reported as translucent because the area outside the circle is left transparent.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * At a density of 2.0 this gives 40 px; toInt truncates any fraction.
     */
    override fun getIntrinsicWidth(): Int = (20f * module.context.resources.displayMetrics.density).toInt()

    override fun getIntrinsicHeight(): Int = (20f * module.context.resources.displayMetrics.density).toInt()
}
