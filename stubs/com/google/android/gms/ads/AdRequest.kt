// Stand-in for Google Mobile Ads (AdRequest), used only so the project's code runs here, with no network.
package com.google.android.gms.ads

import android.os.Bundle
import android.os.Handler
import android.os.Looper

class AdRequest private constructor() {
    class Builder {
        // The stand-in serves every request alike, so network extras are not kept.
        fun addNetworkExtrasBundle(adapter: Class<*>, extras: Bundle) = this
        fun build() = AdRequest()
    }
}

/** Every answer of the stand-in comes on the main looper, like the real SDK's callbacks. */
internal fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/**
 * The stand-in's ad server: a blank ad-unit id is an invalid request (code 1, as the real
 * ERROR_CODE_INVALID_REQUEST); any other id fills at once with a blank ad.
 */
internal fun serve(adUnitId: String, fail: (LoadAdError) -> Unit, fill: () -> Unit) = onMain {
    if (adUnitId.isBlank()) fail(LoadAdError(1, "Invalid request: blank ad unit id")) else fill()
}
