// Stand-in for Google Mobile Ads (AdSize), used only so the project's code runs here, with no network.
package com.google.android.gms.ads

import android.content.Context

class AdSize private constructor(private val heightDp: Int) {
    fun getHeightInPixels(context: Context): Int =
        (heightDp * context.resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        /** A phone-wide banner is 50dp high; from the 728dp leaderboard width up it is 90dp. */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(if (width >= 728) 90 else 50)
    }
}
