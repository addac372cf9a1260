/*
 * Draws a one-off confetti burst in a throwaway view laid over an activity's window, with an
 * optional celebration sound. show attaches the layer and posts start, so the view has been laid
 * out first. start seeds the pieces from the view's size and runs a three-second animator whose
 * only job is to trigger redraws; when it ends, the animator removes the layer. Each onDraw
 * advances the physics by the real time since the previous frame, so the motion follows the clock
 * rather than the animator's fraction.
 */
package welvara.kids.v4

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup

import kotlin.random.Random

import welvara.kids.R

/**
 * A burst of confetti across the whole window.
 *
 * The pieces leave from a point a little above the centre, fall under gravity, and fade
 * in the last quarter of their life.
 */
object Celebrate {

    /** Show a short burst over [activity]'s whole window. Does nothing if the activity is
     *  finishing or its window has no view group to draw into. */
    fun show(activity: Activity, withSound: Boolean = true) {
        if (activity.isFinishing || activity.isDestroyed) return
        // The decor view is the window's top-level view, so a full-size child added here covers
        // the activity's content.
        val root = activity.window?.decorView as? ViewGroup ?: return
        val layer = Confetti(activity)
        root.addView(layer, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // On top of everything, cards and dividers included.
        layer.elevation = 2000f
        // Posted so that width and height are laid out before start reads them; called straight
        // away they would still be zero and every piece would start at the top-left corner.
        layer.post { layer.start() }

        // The sound follows the same preference as tap sounds; any failure creating or starting
        // the player is swallowed, and the player releases itself when it completes.
        if (withSound && Prefs.of(activity).tapSound) {
            runCatching {
                MediaPlayer.create(activity, R.raw.v4_celebrate)?.apply {
                    setOnCompletionListener { it.release() }
                    start()
                }
            }
        }
    }

    /**
     * A non-interactive overlay that owns its pieces for a single burst; it is started once and
     * takes itself out of its parent when the animation ends.
     */
    private class Confetti(context: Context) : View(context) {

        private class Bit(
            var x: Float, var y: Float,
            var vx: Float, var vy: Float,
            val size: Float, val color: Int,
            val star: Boolean, var rot: Float, val spin: Float
        )

        private val bits = ArrayList<Bit>()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rect = RectF()
        /**
         * Uptime in ms at start and at the previous frame; onDraw uses the first for the fade and
         * the second for the time step.
         */
        private var started = 0L
        private var last = 0L

        private val colors = intArrayOf(
            0xFFFFD23F.toInt(), 0xFFFF7EC0.toInt(), 0xFF7FD3FF.toInt(),
            0xFFB48CFF.toInt(), 0xFF7CE38B.toInt(), 0xFFFF9F43.toInt()
        )

        init {
            // A non-clickable view does not consume touches, so they reach the views underneath,
            // and accessibility services skip the layer.
            isClickable = false
            isFocusable = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        fun start() {
            val d = resources.displayMetrics.density
            val cx = width / 2f
            // A little above centre.
            val cy = height * 0.32f

            repeat(110) {
                // Two of every three pieces are rounded rectangles; every third (it % 3 == 0) is a
                // star, matching the star flag below.
                val rectangular = it % 3 != 0
                // Upward fan; gravity brings them down.
                val angle = Random.nextDouble(-Math.PI, 0.0)
                // 260 to 779 dp per second, turned into pixels by the density; the extra 120 dp/s
                // taken off vy lifts every piece a little further.
                val speed = (260 + Random.nextInt(520)) * d
                bits += Bit(
                    x = cx + Random.nextInt(-40, 40) * d,
                    y = cy,
                    vx = (kotlin.math.cos(angle) * speed).toFloat(),
                    vy = (kotlin.math.sin(angle) * speed).toFloat() - 120f * d,
                    size = (if (rectangular) 5 + Random.nextInt(5) else 9 + Random.nextInt(8)) * d,
                    color = colors[Random.nextInt(colors.size)],
                    star = it % 3 == 0,
                    rot = Random.nextFloat() * 360f,
                    spin = (Random.nextFloat() - 0.5f) * 720f
                )
            }

            started = SystemClock.uptimeMillis()
            last = started
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = LIFE
                // The animated value itself is unused; each update only requests a redraw, and
                // onDraw works out positions from the clock.
                addUpdateListener { invalidate() }
                addListener(object : AnimatorListenerAdapter() {
                    // Runs after LIFE ms, so the layer never outlives the burst.
                    override fun onAnimationEnd(a: Animator) {
                        (parent as? ViewGroup)?.removeView(this@Confetti)
                    }
                })
            }.start()
        }

        override fun onDraw(canvas: Canvas) {
            val now = SystemClock.uptimeMillis()
            // Cap the step so a late frame doesn't make the pieces jump.
            val dt = ((now - last) / 1000f).coerceAtMost(0.05f)
            // The first frame measures its step from start, since start sets last to the same
            // moment.
            last = now

            // Fraction of the lifetime elapsed; it can pass 1 slightly on a frame drawn after the
            // end.
            val at = (now - started) / LIFE.toFloat()
            val gravity = 900f * resources.displayMetrics.density
            // Stay solid for three quarters, then fade out.
            val fade = if (at > 0.75f) (1f - ((at - 0.75f) / 0.25f)) else 1f

            // Simple Euler steps: gravity adds 900 dp/s² times dt to vy, then both velocities keep
            // 98.5% per drawn frame, a drag applied per frame rather than scaled by dt.
            for (b in bits) {
                b.vy += gravity * dt
                b.vx *= 0.985f            // a little air
                b.vy *= 0.985f
                b.x += b.vx * dt
                b.y += b.vy * dt
                b.rot += b.spin * dt

                paint.color = b.color
                // Example: at 2700 ms, at = 0.9, so fade = 1 - 0.15/0.25 = 0.4 and alpha is 102;
                // coerceIn keeps alpha in range when at overshoots 1.
                paint.alpha = (255 * fade.coerceIn(0f, 1f)).toInt()
                if (b.star) {
                    star(canvas, b.x, b.y, b.size, b.rot)
                } else {
                    // Save and restore confine the rotation to this one piece; the rectangle is
                    // 2×size wide and 0.9×size tall, centred on the piece.
                    canvas.save()
                    canvas.rotate(b.rot, b.x, b.y)
                    rect.set(b.x - b.size, b.y - b.size * 0.45f, b.x + b.size, b.y + b.size * 0.45f)
                    canvas.drawRoundRect(rect, b.size * 0.3f, b.size * 0.3f, paint)
                    canvas.restore()
                }
            }
        }

        /**
         * One path is reused for every star on every frame, so drawing allocates nothing.
         */
        private val path = Path()
        /**
         * Ten points, 36° apart, alternating between the outer radius r and the inner radius
         * 0.45r; the -90° puts the first outer point straight up before the piece's rotation is
         * added.
         */
        private fun star(c: Canvas, cx: Float, cy: Float, r: Float, rot: Float) {
            path.reset()
            for (i in 0 until 10) {
                val rr = if (i % 2 == 0) r else r * 0.45f
                val a = Math.toRadians((i * 36f + rot - 90f).toDouble())
                val x = cx + (rr * kotlin.math.cos(a)).toFloat()
                val y = cy + (rr * kotlin.math.sin(a)).toFloat()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            c.drawPath(path, paint)
        }

        /**
         * Lifetime of one burst in ms; it sets both the animator's length and the fade timing.
         */
        companion object { const val LIFE = 3000L }
    }
}
