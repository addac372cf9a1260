// Stand-in for Google Mobile Ads (AdLoader), used only so the project's code runs here, with no network.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

/** Loads a blank native ad into the forNativeAd listener. */
class AdLoader private constructor(
    private val adUnitId: String,
    private val onNative: NativeAd.OnNativeAdLoadedListener?,
    private val listener: AdListener?,
) {
    fun loadAd(request: AdRequest) =
        serve(adUnitId, { listener?.onAdFailedToLoad(it) }) { onNative?.onNativeAdLoaded(NativeAd()) }

    class Builder(context: Context, private val adUnitId: String) {
        private var onNative: NativeAd.OnNativeAdLoadedListener? = null
        private var listener: AdListener? = null

        fun forNativeAd(l: NativeAd.OnNativeAdLoadedListener) = apply { onNative = l }
        fun withAdListener(l: AdListener) = apply { listener = l }
        // A blank ad has no AdChoices mark or video for the options to place.
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(adUnitId, onNative, listener)
    }
}
