/*
 * Draws a rounded progress bar. Setting progress clamps it to 0..1 and redraws. onDraw paints the
 * full track, then a fill from the start side, mirrored in RTL.
 */
package welvara.kids.piano

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * شريط تقدّم هادئ للبيانو: يعرض أين يقع الطفل داخل الأغنية بلون
 * كهرماني دافئ، ويعكس الاتجاه في تخطيط RTL.
 * عند بلوغ الصفر يبقى ظاهراً كمسار فارغ.
 */
class SongProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var progress: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x59FFFFFF }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFC83D.toInt() }
    private val rect = RectF()

    init {
        // The bar is only visual, so it is hidden from accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, track)
        if (progress <= 0f) return

        val filledWidth = width * progress
        val minimum = height.toFloat()
        // The fill is never narrower than its height, so the rounded ends stay whole; for example,
        // width 300, height 20 and progress 0.02 give 6, which is raised to 20.
        val cappedWidth = filledWidth.coerceAtLeast(minimum)
        if (layoutDirection == LAYOUT_DIRECTION_RTL) {
            rect.set(width - cappedWidth, 0f, width.toFloat(), height.toFloat())
        } else {
            rect.set(0f, 0f, cappedWidth, height.toFloat())
        }
        canvas.drawRoundRect(rect, radius, radius, fill)
    }
}
