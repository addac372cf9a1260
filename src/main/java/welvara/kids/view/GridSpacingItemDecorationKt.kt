@file:JvmName("GridSpacingItemDecorationKt")

package welvara.kids.view

import android.content.Context
import kotlin.math.roundToInt

/**
 * Rounds to the nearest pixel: 8 dp at density 2.75 gives 22.
 */
fun Int.dp(context: Context): Int =
    (this * context.resources.displayMetrics.density).roundToInt()
