// Stand-in for Google Mobile Ads (NativeAd), used only so the project's code runs here, with no network.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.MediaContent

/** A blank native ad: an empty headline and none of the optional assets. */
class NativeAd internal constructor() {
    val headline: String = ""
    val body: String? = null
    val callToAction: String? = null
    val advertiser: String? = null
    val icon: Image? = null
    val starRating: Double? = null
    val mediaContent: MediaContent? = null

    // A blank ad holds nothing to free.
    fun destroy() {}

    abstract class Image {
        abstract val drawable: Drawable?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}
