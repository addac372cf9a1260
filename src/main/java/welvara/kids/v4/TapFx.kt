package welvara.kids.v4

import android.app.Activity
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.cos
import kotlin.math.sin
import welvara.kids.R
import welvara.kids.view.ClickSoundPlayer

/** Feedback for every finger down: the tap sound and a small star burst, as Prefs allow. */
object TapFx {

    fun onTouchDown(activity: Activity, ev: MotionEvent, sound: Boolean) {
        val prefs = Prefs.of(activity)
        if (sound && prefs.tapSound) ClickSoundPlayer.play(activity)
        if (prefs.tapStars) burst(activity, ev.getX(ev.actionIndex), ev.getY(ev.actionIndex))
    }

    /**
     * Five stars leave ([touchX], [touchY]), in window coordinates, which are the decor view's;
     * they spread out over 450 ms while they shrink and fade, and are removed at the end.
     */
    private fun burst(activity: Activity, touchX: Float, touchY: Float) {
        val root = activity.window?.decorView as? ViewGroup ?: return
        val size = (16 * activity.resources.displayMetrics.density).toInt()
        repeat(5) { i ->
            val star = ImageView(activity).apply {
                setImageResource(R.drawable.v4_star)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                elevation = 2000f
                x = touchX - size / 2f
                y = touchY - size / 2f
            }
            root.addView(star, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.LEFT))
            // 72° apart, the first straight up.
            val a = Math.toRadians(i * 72.0 - 90.0)
            star.animate()
                .xBy((cos(a) * size * 2.2).toFloat()).yBy((sin(a) * size * 2.2).toFloat())
                .scaleX(0.3f).scaleY(0.3f).alpha(0f).rotation(180f)
                .setDuration(450)
                .withEndAction { root.removeView(star) }
                .start()
        }
    }
}
