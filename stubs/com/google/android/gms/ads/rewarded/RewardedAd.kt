// Stand-in for Google Mobile Ads (RewardedAd, RewardedAdLoadCallback, RewardItem), used only so the project's code runs here, with no network.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.onMain
import com.google.android.gms.ads.serve

/** A blank rewarded ad: showing it reports shown, then the reward, then dismissed. */
class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        val callback = fullScreenContentCallback
        onMain {
            callback?.onAdShowedFullScreenContent()
            listener.onUserEarnedReward(RewardItem())
            callback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            serve(adUnitId, callback::onAdFailedToLoad) { callback.onAdLoaded(RewardedAd()) }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

/** The reward of a watched ad; the app reads nothing from it. */
class RewardItem internal constructor()
