// Stand-in for Google Mobile Ads (VideoOptions), used only so the project's code runs here, with no network.
package com.google.android.gms.ads

class VideoOptions private constructor() {
    class Builder {
        // A blank ad has no video to mute.
        fun setStartMuted(muted: Boolean) = this
        fun build() = VideoOptions()
    }
}
