// Stand-in for Google Mobile Ads (AdMobAdapter), used only so the project's code runs here, with no network.
package com.google.ads.mediation.admob

/** Names the AdMob network when a request carries network extras. */
class AdMobAdapter
