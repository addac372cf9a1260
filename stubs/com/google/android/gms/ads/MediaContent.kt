// Stand-in for Google Mobile Ads (MediaContent), used only so the project's code runs here, with no network.
package com.google.android.gms.ads

/** The media of a native ad; a blank ad has none. */
interface MediaContent
