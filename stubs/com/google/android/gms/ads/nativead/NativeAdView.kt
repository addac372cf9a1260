// Stand-in for Google Mobile Ads (NativeAdView, MediaView, AdChoicesView), used only so the project's code runs here, with no network.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.MediaContent

/** The frame of a native ad, holding the asset views the app fills. */
class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var starRatingView: View? = null
    var advertiserView: View? = null
    var mediaView: MediaView? = null
    var adChoicesView: AdChoicesView? = null

    // A blank ad counts no impressions or clicks, so there is nothing to bind.
    fun setNativeAd(ad: NativeAd) {}
}

/** Where a native ad's media shows; a blank ad has no image to scale. */
class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var mediaContent: MediaContent? = null

    fun setImageScaleType(scaleType: ImageView.ScaleType) {}
}

/** Where the AdChoices mark shows; a blank ad has none. */
class AdChoicesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
