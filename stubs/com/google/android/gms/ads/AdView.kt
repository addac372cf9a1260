// Stand-in for Google Mobile Ads (AdView, the banner), used only so the project's code runs here, with no network.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

/** A banner that fills with a blank ad of its size. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null

    fun setAdSize(size: AdSize) {
        minimumHeight = size.getHeightInPixels(context)
    }

    fun loadAd(request: AdRequest) =
        serve(adUnitId, { adListener?.onAdFailedToLoad(it) }) { adListener?.onAdLoaded() }

    // A blank banner has nothing running to pause or resume.
    fun pause() {}
    fun resume() {}

    /** A destroyed banner reports nothing more. */
    fun destroy() {
        adListener = null
    }
}
