// Stand-in for Google Mobile Ads (NativeAdOptions), used only so the project's code runs here, with no network.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.VideoOptions

class NativeAdOptions private constructor() {
    class Builder {
        // A blank ad has no AdChoices mark to place and no video.
        fun setAdChoicesPlacement(placement: Int) = this
        fun setVideoOptions(options: VideoOptions) = this
        fun build() = NativeAdOptions()
    }

    companion object {
        const val ADCHOICES_TOP_RIGHT = 1
    }
}
