/*
 * Builds an anchored adaptive banner inside a given container and reports its events as strings
 * through an optional callback. The AdView is added to the container at once, but its size and
 * request wait for the next global layout pass, when the container has a real width. The AdView is
 * returned so the caller can keep it and destroy it.
 */
package welvara.kids

import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

object KidsAds {

    /**
     * يحمّل بنر adaptive حسب عرض الحاوية،
     * مع طلب NPA عند الحاجة، ويبلّغ عن أحداث الإعلان.
     */
    fun loadSmartLikeBanner(
        activity: Activity,
        container: FrameLayout,
        adUnitId: String,
        npa: Boolean = true,
        onEvent: ((String) -> Unit)? = null
    ): AdView {
        val adView = AdView(activity).apply {
            this.adUnitId = adUnitId
        }
        // A banner loaded here before is destroyed, not only removed.
        (container.getChildAt(0) as? AdView)?.destroy()
        container.removeAllViews()
        container.addView(adView)

        adView.adListener = object : AdListener() {
            // The callback receives "loaded", "failed:" followed by the error code, "clicked" or
            // "impression".
            override fun onAdLoaded() { onEvent?.invoke("loaded") }
            override fun onAdFailedToLoad(error: LoadAdError) {
                onEvent?.invoke("failed:${error.code}")
            }
            override fun onAdClicked() { onEvent?.invoke("clicked") }
            override fun onAdImpression() { onEvent?.invoke("impression") }
        }

        container.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so the size is set and the
                // request sent only once, even though layout passes repeat.
                container.viewTreeObserver.removeOnGlobalLayoutListener(this)

                val dm: DisplayMetrics = activity.resources.displayMetrics
                // If the container is still 0 wide after layout, the screen width is used instead,
                // converted to dp for the adaptive size.
                val widthPx = if (container.width > 0) container.width else dm.widthPixels
                val widthDp = (widthPx / dm.density).toInt()
                val adSize: AdSize =
                    AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp)
                adView.setAdSize(adSize)

                val builder = AdRequest.Builder()
                // npa defaults to true, so requests carry the "npa" extra unless the caller passes
                // false.
                if (npa) {
                    val extras = Bundle().apply { putString("npa", "1") } // Non-personalized
                    builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                }

                adView.loadAd(builder.build())
            }
        })
        // The caller destroys the banner when its screen is destroyed.
        return adView
    }
}
