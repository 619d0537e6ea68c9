package io.ratex

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.facebook.react.uimanager.UIManagerHelper
import kotlin.math.ceil
import kotlinx.serialization.json.Json

/**
 * Draws the [DisplayList] that [RaTeXEngine] lays out for [latex], at [fontSize] dp per em, and
 * tells JS its content size (topContentSizeChange) or why the LaTeX failed (topError).
 */
class RaTeXView(context: Context) : View(context) {
    var latex: String = ""
    var displayMode: Boolean = false
    var fontPreset: String = "katex"
    var color: Int = 0xFF000000.toInt()
    var fontSize: Float = 16f

    private var displayList: DisplayList? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Lays the formula out again after its props changed, and sizes the view to it. */
    fun update() {
        val dispatcher = UIManagerHelper.getEventDispatcher(UIManagerHelper.getReactContext(this))
        val surfaceId = UIManagerHelper.getSurfaceId(this)
        displayList =
            try {
                Json.decodeFromString(DisplayList.serializer(), RaTeXEngine.parseToJsonBlocking(latex, displayMode, color))
            } catch (error: Exception) {
                dispatcher?.dispatchEvent(RaTeXErrorEvent(surfaceId, id, error.message.orEmpty()))
                null
            }
        displayList?.let {
            dispatcher?.dispatchEvent(
                RaTeXContentSizeEvent(surfaceId, id, it.width * fontSize, (it.height + it.depth) * fontSize, it.depth * fontSize),
            )
        }
        requestLayout()
        invalidate()
    }

    /** One em in pixels. */
    private fun em(): Double = fontSize.toDouble() * resources.displayMetrics.density

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val list = displayList ?: return setMeasuredDimension(0, 0)
        setMeasuredDimension(ceil(list.width * em()).toInt(), ceil((list.height + list.depth) * em()).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val list = displayList ?: return
        RaTeXFontLoader.ensureLoaded(context)
        val em = em()
        // Items are placed in em from the baseline, which lies the formula's height below the top.
        val baseline = list.height * em
        for (item in list.items) {
            when (item) {
                is DisplayItem.Glyph -> {
                    paint.typeface = RaTeXMathFontResolver.getTypeface(context, item.fontId, item.codepoint, fontPreset)
                    paint.textSize = (item.size * em).toFloat()
                    paint.color = item.color.toArgb()
                    canvas.drawText(String(Character.toChars(item.codepoint)), (item.x * em).toFloat(), (baseline + item.y * em).toFloat(), paint)
                }
                is DisplayItem.Rule -> {
                    paint.color = item.color.toArgb()
                    val top = baseline + item.y * em
                    canvas.drawRect((item.x * em).toFloat(), top.toFloat(), ((item.x + item.width) * em).toFloat(), (top + item.height * em).toFloat(), paint)
                }
            }
        }
    }
}
