// Stand-in for Google Mobile Ads (AdError, LoadAdError), used only so the project's code runs here, with no network.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)
