/*
 * Flies up to six star images along an arc from one view to another over the activity's content
 * root; each lands with a ClickSoundPlayer sound and a short pulse of the target. Stars are
 * ImageViews added to the root and removed when their animation ends.
 */
package welvara.kids.v4

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.sin
import welvara.kids.R
import welvara.kids.view.ClickSoundPlayer

/**
 * אנימציית "כוכב מעופף": כוכב/ים עפים מתצוגת המקור אל תצוגת היעד,
 * ובסוף כל כוכב נשמע צליל והיעד פועם.
 */
object StarFly {

    /** @param count כמה כוכבים (לכל היותר 6). */
    fun fly(activity: Activity, from: View, to: View, count: Int) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val rootLoc = IntArray(2)
        val fromLoc = IntArray(2)
        val toLoc = IntArray(2)
        from.getLocationInWindow(fromLoc)
        to.getLocationInWindow(toLoc)
        // Window positions are converted to root coordinates, where the stars are placed.
        root.getLocationInWindow(rootLoc)

        // Stars are 36 dp square, 72 px at density 2; startX centres a star on from and endY
        // centres it vertically on to.
        val size = (36 * activity.resources.displayMetrics.density).toInt()
        val startX = (fromLoc[0] - rootLoc[0]) + from.width / 2f - size / 2f
        val startY = (fromLoc[1] - rootLoc[1]) + from.height * 0.35f
        val endX = (toLoc[0] - rootLoc[0]) + size * 0.2f
        val endY = (toLoc[1] - rootLoc[1]) + to.height / 2f - size / 2f

        repeat(count.coerceAtMost(6)) { i ->
            val star = ImageView(activity).apply {
                setImageResource(R.drawable.v4_star)
                root.addView(this, FrameLayout.LayoutParams(size, size))
                x = startX
                y = startY
                scaleX = 0f
                scaleY = 0f
            }
            val anim = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 900L
                // Star i waits i*140 ms, so six stars finish between 900 and 1600 ms; while
                // waiting it sits unseen at scale 0.
                startDelay = i * 140L
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener { v ->
                    val t = v.animatedValue as Float
                    // מסלול מעוקל פשוט: לינארי + קשת כלפי מעלה
                    star.x = startX + (endX - startX) * t
                    // sin(πt) is 0 at both ends and 1 at t = 0.5, lifting the star by up to three
                    // star sizes mid-flight.
                    star.y = startY + (endY - startY) * t - sin(Math.PI * t).toFloat() * size * 3
                    // הופעה → גדילה → הקטנה לקראת היעד
                    val s = if (t < 0.2f) t / 0.2f * 1.3f else 1.3f - (t - 0.2f) * 0.6f
                    star.scaleX = s
                    star.scaleY = s
                    star.rotation = t * 360f
                }
                addListener(object : AnimatorListenerAdapter() {
                    // Also called on cancel, so a cancelled star is still removed.
                    override fun onAnimationEnd(animation: Animator) {
                        root.removeView(star)
                        ClickSoundPlayer.play(activity)
                        // דופק קטן ליעד
                        to.animate().scaleX(1.25f).scaleY(1.25f).setDuration(110).withEndAction {
                            to.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
                        }.start()
                    }
                })
            }
            anim.start()
        }
    }
}
