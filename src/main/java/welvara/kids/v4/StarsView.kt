/*
 * Draws an endlessly moving backdrop of stars, clouds, hearts, leaves or bubbles, picked by
 * setDecor. Sixty dots with fixed pseudo-random positions, sizes and phases are made once; a
 * 12-second looping animator supplies t from 0 to 1 and invalidates every frame, and onDraw turns
 * each dot into a shape moved by t, or by the loops played so far where the shape drifts.
 */
package welvara.kids.v4

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.sin
import kotlin.random.Random

/** רקע חי מונפש לפי סוג העיטור של העולם. */
class StarsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * x and y are fractions of the view size, r a size factor in [0.6, 2), phase offsets the dot's
     * cycle, and alt marks about one dot in five for the second colour.
     */
    private class Dot(val x: Float, val y: Float, val r: Float, val phase: Float, val alt: Boolean)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val dots = ArrayList<Dot>(60)
    private var decor: WorldTheme.Decor = WorldTheme.Decor.STARS
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 12_000L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { invalidate() }
    }

    init {
        // A fixed seed gives every instance the same layout on every run.
        val rnd = Random(7)
        repeat(60) {
            dots.add(Dot(rnd.nextFloat(), rnd.nextFloat(), rnd.nextFloat() * 1.4f + 0.6f,
                rnd.nextFloat(), rnd.nextInt(5) == 0))
        }
    }

    fun setDecor(d: WorldTheme.Decor) { decor = d; invalidate() }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
    /**
     * Cancelling on detach stops per-frame invalidation while off window; attaching again restarts
     * it.
     */
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        val t = anim.animatedValue as Float
        // Loops since the start, never wrapping back, for the shapes that drift across the view.
        val drift = anim.currentPlayTime / 12_000f
        val d = resources.displayMetrics.density
        when (decor) {
            WorldTheme.Decor.STARS -> dots.forEach { dot ->
                val tw = 0.45f + 0.55f * ((sin((t * 3 + dot.phase) * 2 * Math.PI) + 1) / 2).toFloat()
                paint.color = if (dot.alt) 0xFFFFE59A.toInt() else 0xFFFFFFFF.toInt()
                paint.alpha = (255 * tw).toInt()
                canvas.drawCircle(dot.x * width, dot.y * height * 0.9f, dot.r * d, paint)
            }
            WorldTheme.Decor.CLOUDS -> dots.take(7).forEachIndexed { i, dot ->
                val x = ((dot.x + drift * (0.25f + i * 0.03f)) % 1.3f - 0.15f) * width
                val y = (dot.y * 0.75f + 0.08f) * height
                paint.color = 0xFFFFFFFF.toInt(); paint.alpha = 70
                val rr = (18 + dot.r * 14) * d
                canvas.drawCircle(x, y, rr, paint)
                canvas.drawCircle(x + rr, y + rr * 0.2f, rr * 0.8f, paint)
                canvas.drawCircle(x - rr, y + rr * 0.25f, rr * 0.7f, paint)
            }
            WorldTheme.Decor.HEARTS -> dots.take(24).forEach { dot ->
                paint.color = if (dot.alt) 0xFFFFE59A.toInt() else 0xFFFFFFFF.toInt()
                paint.alpha = (60 + 60 * ((sin((t * 2 + dot.phase) * 2 * Math.PI) + 1) / 2)).toInt()
                heart(canvas, dot.x * width, dot.y * height, (4 + dot.r * 3) * d)
            }
            WorldTheme.Decor.LEAVES -> dots.take(26).forEach { dot ->
                paint.color = if (dot.alt) 0xFFFFE59A.toInt() else 0xFFCFFFE8.toInt()
                paint.alpha = 70
                val y = ((dot.y + drift * 0.5f * (0.5f + dot.r / 2)) % 1.1f - 0.05f) * height
                canvas.save()
                // Rotates about the leaf centre; save/restore keeps that rotation off the
                // following leaves.
                canvas.rotate(360f * t + dot.phase * 360f, dot.x * width, y)
                canvas.drawOval(dot.x * width - 6 * d, y - 2.5f * d, dot.x * width + 6 * d, y + 2.5f * d, paint)
                canvas.restore()
            }
            WorldTheme.Decor.BUBBLES -> dots.take(30).forEach { dot ->
                val y = (1.05f - ((dot.y + drift * (0.6f + dot.r / 3)) % 1.1f)) * height
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f * d
                paint.color = 0xFFFFFFFF.toInt(); paint.alpha = 90
                canvas.drawCircle(dot.x * width + 6 * d * sin((t * 4 + dot.phase) * 2 * Math.PI).toFloat(),
                    y, (3 + dot.r * 4) * d, paint)
                // The paint is shared by all decors, so fill style is restored after each bubble.
                paint.style = Paint.Style.FILL
            }
        }
    }

    private fun heart(c: Canvas, x: Float, y: Float, r: Float) {
        // Resetting the shared path drops the previous heart; two mirrored cubics run from the
        // bottom tip up to the centre notch and back.
        path.reset()
        path.moveTo(x, y + r)
        path.cubicTo(x - r * 2, y - r * 0.2f, x - r * 0.8f, y - r * 1.6f, x, y - r * 0.5f)
        path.cubicTo(x + r * 0.8f, y - r * 1.6f, x + r * 2, y - r * 0.2f, x, y + r)
        c.drawPath(path, paint)
    }
}
