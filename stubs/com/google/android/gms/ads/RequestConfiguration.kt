// Stand-in for Google Mobile Ads (RequestConfiguration), used only so the project's code runs here, with no network.
package com.google.android.gms.ads

/** Request tags; a blank ad already suits every audience, so the stand-in has nothing to filter. */
class RequestConfiguration private constructor() {
    class Builder {
        fun setTagForChildDirectedTreatment(tag: Int) = this
        fun setMaxAdContentRating(rating: String) = this
        fun build() = RequestConfiguration()
    }

    companion object {
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1
        const val MAX_AD_CONTENT_RATING_G = "G"
    }
}
