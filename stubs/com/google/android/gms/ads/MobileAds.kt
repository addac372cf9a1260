// Stand-in for Google Mobile Ads (MobileAds), used only so the project's code runs here, with no network.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /** Nothing to start: the stand-in is ready at once and says so on the main looper. */
    fun initialize(context: Context, listener: OnInitializationCompleteListener = OnInitializationCompleteListener {}) =
        onMain { listener.onInitializationComplete(InitializationStatus()) }

    // Blank ads suit every configuration, so there is nothing to apply.
    fun setRequestConfiguration(configuration: RequestConfiguration) {}
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

/** What initialize reports; the app reads nothing from it. */
class InitializationStatus internal constructor()
