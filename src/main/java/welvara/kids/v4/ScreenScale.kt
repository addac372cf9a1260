/*
 * Rescales a copy of the configuration on wide screens so that layouts see a smaller width, and
 * leaves the base configuration unchanged.
 */
package welvara.kids.v4

import android.content.Context
import android.content.res.Configuration

/**
 * Tablet scaling: on screens at least 600dp wide, raises the density so that layouts see a
 * smallest width of [TARGET_SW] dp, i.e. tablets render like an enlarged phone.
 */
object ScreenScale {
    private const val TARGET_SW = 540f   // smallest width, in dp, that wide screens are scaled to

    fun wrap(base: Context): Context {
        val config = Configuration(base.resources.configuration)
        val sw = config.smallestScreenWidthDp
        if (sw < 600 || config.densityDpi == 0) return base   // phone-sized screens: untouched
        // Example: a smallest width of 800dp gives a factor of about 1.48, so 320dpi becomes
        // 474dpi and the widths shrink to about 540dp. toInt truncates each value.
        val factor = sw / TARGET_SW
        config.densityDpi = (config.densityDpi * factor).toInt()
        config.smallestScreenWidthDp = (sw / factor).toInt()
        config.screenWidthDp = (config.screenWidthDp / factor).toInt()
        config.screenHeightDp = (config.screenHeightDp / factor).toInt()
        return base.createConfigurationContext(config)
    }
}
