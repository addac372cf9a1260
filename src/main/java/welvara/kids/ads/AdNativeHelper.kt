/*
 * Loads one native ad from the Google Mobile Ads SDK into a NativeAdView already inflated from
 * layout, and keeps that view hidden unless an ad arrives and binds. loadInto builds the loader
 * and starts the request. When an ad comes back, bindSafely finds the child views by id, fills
 * them and registers them, and only then is the container shown and the ad stored in its tag. A
 * load error, a throw from the request and a throw while binding all leave the container gone.
 */
package welvara.kids.ads

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import welvara.kids.R

object AdNativeHelper {

    /**
     * تحميل Native Ad في NativeAdView من XML.
     * - يستخدم NativeAdOptions لوضع الـ AdChoices أعلى اليمين.
     * - يتحقق من binding الشامل ويستتر لو ما شي نجاح.
     */
    fun loadInto(activity: Activity, nativeAdView: NativeAdView?, adUnitId: String) {
        // A null view means there is nowhere to show an ad, so no request is made at all.
        val container = nativeAdView ?: return
        container.visibility = View.GONE  // يختفي حتى يتم التحميل بنجاح

        val options = NativeAdOptions.Builder()
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
            .build()

        val adLoader = AdLoader.Builder(activity, adUnitId)
            .forNativeAd { nativeAd ->
                // The view's tag holds the ad bound to it, destroyed once another one replaces it.
                (container.tag as? NativeAd)?.destroy()
                // The tag is cleared right after the old ad is destroyed, so a bind failure below
                // cannot leave it pointing at a destroyed ad.
                container.tag = null
                try {
                    bindSafely(nativeAd, container)
                    container.visibility = View.VISIBLE
                    // The ad is stored only after a successful bind, so the tag holds only an ad
                    // that is bound and visible.
                    container.tag = nativeAd
                } catch (_: Throwable) {
                    container.visibility = View.GONE
                    nativeAd.destroy()
                }
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    container.visibility = View.GONE
                }
            })
            .withNativeAdOptions(options)
            .build()

        // A throw from starting the request is caught, so the ad slot is hidden instead of the
        // error reaching the caller.
        try {
            adLoader.loadAd(AdRequest.Builder().build())
        } catch (_: Throwable) {
            container.visibility = View.GONE
        }
    }

    /**
     * Each child view is optional: an id the layout lacks yields null and is skipped, so one
     * layout may carry only some of the headline, body, icon and button.
     */
    private fun bindSafely(nativeAd: NativeAd, container: NativeAdView) {
        val headlineView: TextView? = container.findViewById(R.id.ad_headline)
        val bodyView: TextView? = container.findViewById(R.id.ad_body)
        val iconView: ImageView? = container.findViewById(R.id.ad_app_icon)
        val ctaButton: Button? = container.findViewById(R.id.ad_call_to_action)

        // تسجيل المسارات العامة
        headlineView?.let { container.headlineView = it }
        bodyView?.let { container.bodyView = it }
        iconView?.let { container.iconView = it }
        ctaButton?.let { container.callToActionView = it }

        // تعبئة البيانات إن وُجدت
        headlineView?.text = nativeAd.headline

        bodyView?.let {
            val text = nativeAd.body
            // Blank or missing body text hides the view rather than leaving an empty line; the
            // button below follows the same rule, and the icon is hidden when absent.
            if (text.isNullOrBlank()) it.visibility = View.GONE
            else {
                it.text = text
                it.visibility = View.VISIBLE
            }
        }

        ctaButton?.let {
            val cta = nativeAd.callToAction
            if (cta.isNullOrBlank()) it.visibility = View.GONE
            else {
                it.text = cta
                it.visibility = View.VISIBLE
            }
        }

        iconView?.let {
            val icon = nativeAd.icon
            if (icon == null) {
                it.setImageDrawable(null)
                it.visibility = View.GONE
            } else {
                it.setImageDrawable(icon.drawable)
                it.visibility = View.VISIBLE
            }
        }

        // أخيرًا: ربط الإعلان بالـ NativeAdView
        container.setNativeAd(nativeAd)
    }
}
