/*
 * Prepares the shared game screen: immersive mode, section background, title, a back button that
 * finishes the activity, and display-cutout padding for the header and body. setup takes the
 * activity's root view, while companion separately sizes the companion view, sets its character
 * and starts a wave.
 */
package welvara.kids.v4

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import welvara.kids.R
import welvara.kids.view.ClickSoundPlayer

/** Shared game shell: safe-area header, back button, and the companion. */
object GameChrome {
    fun setup(activity: Activity, root: View, @StringRes title: Int) {
        enterImmersive(activity); SectionBackgrounds.apply(activity, root)
        activity.findViewById<TextView>(R.id.v4GameTitle)?.setText(title)
        activity.findViewById<View>(R.id.v4Back)?.setOnClickListener {
            ClickSoundPlayer.play(activity); activity.finish()
        }
        val bar = activity.findViewById<View>(R.id.v4GameBar)
        // Only display-cutout insets are applied, and the insets are returned unconsumed, so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val safe = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val density = activity.resources.displayMetrics.density
            // Horizontal padding is the cutout plus 16dp; for example, a 90px left cutout at
            // density 3 gives 138px. Top padding is a fixed 6dp.
            bar?.setPadding(
                safe.left + (16 * density).toInt(),
                (6 * density).toInt(),
                safe.right + (16 * density).toInt(), 0
            )
            // Only left and right change; top and bottom keep their current values.
            activity.findViewById<View>(R.id.v4LinkBody)?.setPadding(
                safe.left, activity.findViewById<View>(R.id.v4LinkBody).paddingTop,
                safe.right, activity.findViewById<View>(R.id.v4LinkBody).paddingBottom
            )
            insets
        }
    }

    fun companion(activity: Activity, kid: CompanionView?) {
        if (kid == null) return
        // Resizing happens only when the view sits in a FrameLayout; otherwise the existing size
        // stays.
        val params = kid.layoutParams as? FrameLayout.LayoutParams
        if (params != null) {
            val height = activity.resources.displayMetrics.heightPixels
            // Both dimensions follow screen height: at 1080px that is 432px tall and 302px wide.
            params.height = (height * 0.40f).toInt()
            params.width = (height * 0.28f).toInt()
            kid.layoutParams = params
        }
        Characters.current(activity)?.let { kid.setCharacter(it) }
        // The game shell shows the companion without a friend.
        kid.setFriend(null)
        // Posted, so the wave starts after the current layout pass.
        kid.post { kid.wave(1600) }
    }
}
