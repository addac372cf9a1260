/*
 * Names the selectable world looks, each with a label, a background, a decor style and a
 * two-colour swatch. current reads the chosen theme from Prefs. apply paints it onto a screen's
 * root view and window, unless a section has its own background.
 */
package welvara.kids.v4

import android.app.Activity
import android.view.View
import welvara.kids.R

enum class WorldTheme(
    val label: Int,
    val background: Int,
    val decor: Decor,
    val swatch: IntArray,
) {
    NIGHT(R.string.v4_theme_night, R.drawable.bg_v4_night, Decor.STARS,
        intArrayOf(0xFF3C2C8F.toInt(), 0xFF160F3D.toInt())),
    SKY(R.string.v4_theme_sky, R.drawable.bg_v4_sky, Decor.CLOUDS,
        intArrayOf(0xFF4FA8F5.toInt(), 0xFF2E6FD8.toInt())),
    CANDY(R.string.v4_theme_candy, R.drawable.bg_v4_candy, Decor.HEARTS,
        intArrayOf(0xFFFF7EB6.toInt(), 0xFFB04BD8.toInt())),
    FOREST(R.string.v4_theme_forest, R.drawable.bg_v4_forest, Decor.LEAVES,
        intArrayOf(0xFF2FB58A.toInt(), 0xFF0F6B5C.toInt())),
    OCEAN(R.string.v4_theme_ocean, R.drawable.bg_v4_ocean, Decor.BUBBLES,
        intArrayOf(0xFF1BA3C6.toInt(), 0xFF123E8C.toInt()));

    enum class Decor { STARS, CLOUDS, HEARTS, LEAVES, BUBBLES }

    companion object {
        /**
         * The stored name is matched with valueOf. A name that matches no constant throws, and the
         * caught failure falls back to NIGHT.
         */
        fun current(activity: Activity): WorldTheme =
            runCatching { valueOf(Prefs.of(activity).themeId) }.getOrDefault(NIGHT)

        /**
         * With a null decor, only the two backgrounds change.
         */
        fun apply(activity: Activity, root: View, decor: StarsView?) {
            // A section's own background wins over the theme.
            if (SectionBackgrounds.apply(activity, root, decor)) return

            val theme = current(activity)
            root.setBackgroundResource(theme.background)
            // The window behind the root too.
            activity.window.setBackgroundDrawableResource(theme.background)
            decor?.setDecor(theme.decor)
        }
    }
}
